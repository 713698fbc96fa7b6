/*
 * Builds a new PIN digit by digit from keypad listeners that call addChar, delChar and submit. The
 * digits typed so far are kept in pin, and the screen shows only how many there are. submit runs a
 * two-step confirmation: firstPin holds the first entry until a second entry either matches it,
 * which stores the PIN with AuthUtils.setPin and closes the screen, or differs from it, which
 * resets both steps. Each key's listener is a static nested class that holds this activity and
 * forwards a single action to it.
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
 * New PIN screen: the PIN is typed twice on the keypad and stored when both entries match.
 */
public class PinResetActivity extends AppCompatActivity {

    /**
     * Holds the entry in progress; it is "" when nothing has been typed and is cleared after every
     * non-empty submit.
     */
    private String pin = "";
    /**
     * A null value means the screen is waiting for the first entry, and a non-null value means it
     * is waiting for the confirming entry.
     */
    private String firstPin = null;
    private TextView mTitle;
    private TextView mPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        mTitle = (TextView) findViewById(R.id.title);
        // The title reads pin_new at first and again after a mismatch, and pin_again while waiting
        // for the confirming entry.
        mTitle.setText(R.string.pin_new);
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
        // No length limit applies: pressing 1 and then 2 gives "12", and every further key makes
        // it longer.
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
     * The first entry is kept and asked for again; a matching second entry is stored, a differing
     * one stores nothing and starts over. Nothing typed is ignored.
     */
    public void submit() {
        // Returning early stops an empty entry from becoming firstPin, since an empty first entry
        // would be matched by an empty second one.
        if (pin.length() == 0) {
            return;
        }
        // Example: typing 1234 and submitting stores "1234" as firstPin; typing 1234 again stores
        // the PIN and closes the screen, while typing 1243 instead clears firstPin and starts
        // over.
        if (firstPin == null) {
            firstPin = pin;
            mTitle.setText(R.string.pin_again);
        } else if (firstPin.equals(pin)) {
            AuthUtils.setPin(pin);
            finish();
        } else {
            App.makeToast(getResources().getString(R.string.pin_mismatch));
            firstPin = null;
            mTitle.setText(R.string.pin_new);
        }
        // Both the typed entry and the dots are cleared in every branch, including right after
        // finish is called.
        pin = "";
        showPin();
    }

    // One mark per digit entered
    private void showPin() {
        // The regex "." matches every character, so "1234" is shown as four bullets.
        mPin.setText(pin.replaceAll(".", "\u2022"));
    }

    /**
     * Every keypad listener follows this pattern: it holds the activity passed to its constructor
     * and, on a click, forwards one digit or action to it.
     */
    static class Key1Listener implements View.OnClickListener {
        final PinResetActivity activity;

        Key1Listener( PinResetActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "1" );
        }
    }

    static class Key2Listener implements View.OnClickListener {
        final PinResetActivity activity;

        Key2Listener( PinResetActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "2" );
        }
    }

    static class Key3Listener implements View.OnClickListener {
        final PinResetActivity activity;

        Key3Listener( PinResetActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "3" );
        }
    }

    static class Key4Listener implements View.OnClickListener {
        final PinResetActivity activity;

        Key4Listener( PinResetActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "4" );
        }
    }

    static class Key5Listener implements View.OnClickListener {
        final PinResetActivity activity;

        Key5Listener( PinResetActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "5" );
        }
    }

    static class Key6Listener implements View.OnClickListener {
        final PinResetActivity activity;

        Key6Listener( PinResetActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "6" );
        }
    }

    static class Key7Listener implements View.OnClickListener {
        final PinResetActivity activity;

        Key7Listener( PinResetActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "7" );
        }
    }

    static class Key8Listener implements View.OnClickListener {
        final PinResetActivity activity;

        Key8Listener( PinResetActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "8" );
        }
    }

    static class Key9Listener implements View.OnClickListener {
        final PinResetActivity activity;

        Key9Listener( PinResetActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.addChar( "9" );
        }
    }

    static class Key0Listener implements View.OnClickListener {
        final PinResetActivity activity;

        Key0Listener( PinResetActivity activity ){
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
        final PinResetActivity activity;

        DeleteListener( PinResetActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.delChar();
        }
    }

    /**
     * Forwards to submit, which moves the two-step confirmation forward.
     */
    static class SubmitListener implements View.OnClickListener {
        final PinResetActivity activity;

        SubmitListener( PinResetActivity activity ){
            this.activity = activity;
        }

        @Override
        public void onClick( View v ) {
            activity.submit();
        }
    }
}
