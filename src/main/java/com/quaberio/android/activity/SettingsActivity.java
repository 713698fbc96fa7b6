package com.quaberio.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quaberio.android.AuthUtils;
import com.quaberio.android.DisplayUtils;
import com.quaberio.android.R;

/**
 * Settings screen: a row for showing hidden files and a row that turns the PIN lock on or off.
 */
public class SettingsActivity extends AppCompatActivity {

    private TextView mShowHidden;
    private TextView mPinLock;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        mShowHidden = (TextView) findViewById(R.id.show_hidden_state);
        mPinLock = (TextView) findViewById(R.id.pin_lock_state);
        findViewById(R.id.show_hidden).setOnClickListener(new SettingsActivity$2(this));
        findViewById(R.id.pin_lock).setOnClickListener(new SettingsActivity$3(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A PIN may have been set in PinResetActivity meanwhile
        updateView();
    }

    public void updateView() {
        mShowHidden.setText(DisplayUtils.getShowHidden() ? R.string.on : R.string.off);
        mPinLock.setText(AuthUtils.getPin() != null ? R.string.on : R.string.off);
    }
}
