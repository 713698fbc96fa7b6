/*
 * Lock screen that checks typed digits against the PIN returned by AuthUtils.getPin. It shares
 * activity_pin with PinResetActivity and uses the same pattern of static keypad listeners that
 * call addChar, delChar and submit. The digits typed so far are kept in pin and shown only as
 * bullets. A match records the active time and finishes the activity, a mismatch clears the entry,
 * and Back only sends the task to the background.
 */
package com.quaberio.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.AuthUtils;
import com.quaberio.android.R;
import android.view.View;

/**
 * Lock screen: the app stays covered until the stored PIN is typed on the keypad.
 */
public class PinSubmitActivity extends AppCompatActivity {

    /**
     * Holds the digits typed since the last wrong attempt; "" means nothing has been typed.
     */
    private String pin = "";
    private TextView mPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        ((TextView) findViewById(R.id.title)).setText(R.string.pin_enter);
        mPin = (TextView) findViewById(R.id.pin);

        findViewById(R.id.key1).setOnClickListener(new Key1Listener(this));
        findViewById(R.id.key2).setOnClickListener(new Key2Listener(this));
        findViewById(R.id.key3).setOnClickListener(new Key3Listener(this));
        findViewById(R.id.key4).setOnClickListener(new Key4Listener(this));
        findViewById(R.id.key5).setOnClickListener(new Key5Listener(this));
        findViewById(R.id.key6).setOnClickListener(new Key6Listener(this));
        findViewById(R.id.key7).setOnClickListener(new Key7Listener(this));
        findViewById(R.id.key8).setOnClickListener(new Key8Listener(this));
        findViewById(R.id.key9).setOnClickListener(new Key9Listener(this));
        findViewById(R.id.key0).setOnClickListener(new Key0Listener(this));
        findViewById(R.id.delete).setOnClickListener(new DeleteListener(this));
        findViewById(R.id.submit).setOnClickListener(new SubmitListener(this));
    }

    public void addChar(String c) {
        pin += c;
        showPin();
    }

    public void delChar() {
        // Delete on an empty entry does nothing, which keeps substring from being called with an
        // end index of -1.
        if (pin.length() > 0) {
            pin = pin.substring(0, pin.length() - 1);
            showPin();
        }
    }

    /**
     * The stored PIN unlocks and renews the active time; anything else is cleared with a message.
     */
    public void submit() {
        // Unlike PinResetActivity, an empty entry is still compared here; because equals returns
        // false for a null argument, no entry matches when getPin returns null.
        if (pin.equals(AuthUtils.getPin())) {
            AuthUtils.updateLastActiveTime();
            finish();
        } else {
            App.makeToast(getResources().getString(R.string.pin_wrong));
            pin = "";
            showPin();
        }
    }

    // One mark per digit entered
    private void showPin() {
        // The regex "." matches every character, so three digits are shown as three bullets.
        mPin.setText(pin.replaceAll(".", "\u2022"));
    }

    @Override
    public void onBackPressed() {
        // Back does not unlock: the app goes to the background with the lock screen still on top.
        moveTaskToBack(true);
    }

    /**
     * Every keypad listener follows this pattern: it holds the activity passed to its constructor
     * and, on a click, forwards one digit or action to it.
     */
    static class Key1Listener implements View.OnClickListener {
        final PinSubmitActivity activity;

        Key1Listener( PinSubmitActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "1" );
        }
    }

    static class Key2Listener implements View.OnClickListener {
        final PinSubmitActivity activity;

        Key2Listener( PinSubmitActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "2" );
        }
    }

    static class Key3Listener implements View.OnClickListener {
        final PinSubmitActivity activity;

        Key3Listener( PinSubmitActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "3" );
        }
    }

    static class Key4Listener implements View.OnClickListener {
        final PinSubmitActivity activity;

        Key4Listener( PinSubmitActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "4" );
        }
    }

    static class Key5Listener implements View.OnClickListener {
        final PinSubmitActivity activity;

        Key5Listener( PinSubmitActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "5" );
        }
    }

    static class Key6Listener implements View.OnClickListener {
        final PinSubmitActivity activity;

        Key6Listener( PinSubmitActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "6" );
        }
    }

    static class Key7Listener implements View.OnClickListener {
        final PinSubmitActivity activity;

        Key7Listener( PinSubmitActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "7" );
        }
    }

    static class Key8Listener implements View.OnClickListener {
        final PinSubmitActivity activity;

        Key8Listener( PinSubmitActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "8" );
        }
    }

    static class Key9Listener implements View.OnClickListener {
        final PinSubmitActivity activity;

        Key9Listener( PinSubmitActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "9" );
        }
    }

    static class Key0Listener implements View.OnClickListener {
        final PinSubmitActivity activity;

        Key0Listener( PinSubmitActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "0" );
        }
    }

    /**
     * Forwards to delChar, which removes the last digit typed.
     */
    static class DeleteListener implements View.OnClickListener {
        final PinSubmitActivity activity;

        DeleteListener( PinSubmitActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.delChar();
        }
    }

    /**
     * Forwards to submit, which compares the entry with the stored PIN.
     */
    static class SubmitListener implements View.OnClickListener {
        final PinSubmitActivity activity;

        SubmitListener( PinSubmitActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.submit();
        }
    }
}
