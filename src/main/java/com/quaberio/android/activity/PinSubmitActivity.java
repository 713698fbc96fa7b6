package com.quaberio.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.AuthUtils;
import com.quaberio.android.R;

/**
 * Lock screen: the app stays covered until the stored PIN is typed on the keypad.
 */
public class PinSubmitActivity extends AppCompatActivity {

    private String pin = "";
    private TextView mPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        ((TextView) findViewById(R.id.title)).setText(R.string.pin_enter);
        mPin = (TextView) findViewById(R.id.pin);

        findViewById(R.id.key1).setOnClickListener(new PinSubmitActivity$1(this));
        findViewById(R.id.key2).setOnClickListener(new PinSubmitActivity$2(this));
        findViewById(R.id.key3).setOnClickListener(new PinSubmitActivity$3(this));
        findViewById(R.id.key4).setOnClickListener(new PinSubmitActivity$4(this));
        findViewById(R.id.key5).setOnClickListener(new PinSubmitActivity$5(this));
        findViewById(R.id.key6).setOnClickListener(new PinSubmitActivity$6(this));
        findViewById(R.id.key7).setOnClickListener(new PinSubmitActivity$7(this));
        findViewById(R.id.key8).setOnClickListener(new PinSubmitActivity$8(this));
        findViewById(R.id.key9).setOnClickListener(new PinSubmitActivity$9(this));
        findViewById(R.id.key0).setOnClickListener(new PinSubmitActivity$10(this));
        findViewById(R.id.delete).setOnClickListener(new PinSubmitActivity$11(this));
        findViewById(R.id.submit).setOnClickListener(new PinSubmitActivity$12(this));
    }

    public void addChar(String c) {
        pin += c;
        showPin();
    }

    public void delChar() {
        if (pin.length() > 0) {
            pin = pin.substring(0, pin.length() - 1);
            showPin();
        }
    }

    /**
     * The stored PIN unlocks and renews the active time; anything else is cleared with a message.
     */
    public void submit() {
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
        mPin.setText(pin.replaceAll(".", "\u2022"));
    }

    @Override
    public void onBackPressed() {
        // Back does not unlock: the app goes to the background with the lock screen still on top.
        moveTaskToBack(true);
    }
}
