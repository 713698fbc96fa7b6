package com.quaberio.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.AuthUtils;
import com.quaberio.android.R;

/**
 * New PIN screen: the PIN is typed twice on the keypad and stored when both entries match.
 */
public class PinResetActivity extends AppCompatActivity {

    private String pin = "";
    private String firstPin = null;
    private TextView mTitle;
    private TextView mPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pin);

        mTitle = (TextView) findViewById(R.id.title);
        mTitle.setText(R.string.pin_new);
        mPin = (TextView) findViewById(R.id.pin);

        findViewById(R.id.key1).setOnClickListener(new PinResetActivity$1(this));
        findViewById(R.id.key2).setOnClickListener(new PinResetActivity$2(this));
        findViewById(R.id.key3).setOnClickListener(new PinResetActivity$3(this));
        findViewById(R.id.key4).setOnClickListener(new PinResetActivity$4(this));
        findViewById(R.id.key5).setOnClickListener(new PinResetActivity$5(this));
        findViewById(R.id.key6).setOnClickListener(new PinResetActivity$6(this));
        findViewById(R.id.key7).setOnClickListener(new PinResetActivity$7(this));
        findViewById(R.id.key8).setOnClickListener(new PinResetActivity$8(this));
        findViewById(R.id.key9).setOnClickListener(new PinResetActivity$9(this));
        findViewById(R.id.key0).setOnClickListener(new PinResetActivity$10(this));
        findViewById(R.id.delete).setOnClickListener(new PinResetActivity$11(this));
        findViewById(R.id.submit).setOnClickListener(new PinResetActivity$12(this));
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
     * The first entry is kept and asked for again; a matching second entry is stored, a differing
     * one stores nothing and starts over. Nothing typed is ignored.
     */
    public void submit() {
        if (pin.length() == 0) {
            return;
        }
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
        pin = "";
        showPin();
    }

    // One mark per digit entered
    private void showPin() {
        mPin.setText(pin.replaceAll(".", "\u2022"));
    }
}
