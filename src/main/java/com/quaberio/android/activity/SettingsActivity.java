/*
 * Draws two settings rows whose on/off labels updateView reads from DisplayUtils.getShowHidden and
 * AuthUtils.getPin. Each row's static listener changes its stored value and then calls updateView.
 * Turning the PIN lock on opens PinResetActivity, and the label is refreshed in onResume on
 * return. Turning it off clears the PIN at once.
 */
package com.quaberio.android.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import com.quaberio.android.AuthUtils;
import com.quaberio.android.DisplayUtils;
import com.quaberio.android.R;
import android.view.View;
import android.content.Intent;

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
        findViewById(R.id.show_hidden).setOnClickListener(new ShowHiddenListener(this));
        findViewById(R.id.pin_lock).setOnClickListener(new PinLockListener(this));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // A PIN may have been set in PinResetActivity meanwhile
        updateView();
    }

    public void updateView() {
        mShowHidden.setText(DisplayUtils.getShowHidden() ? R.string.on : R.string.off);
        // The lock counts as on whenever any PIN is stored.
        mPinLock.setText(AuthUtils.getPin() != null ? R.string.on : R.string.off);
    }

    static class ShowHiddenListener implements View.OnClickListener {
        final SettingsActivity activity;

        ShowHiddenListener(SettingsActivity activity){
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // The stored flag is inverted and the labels are redrawn at once, so a click on a row
            // showing off makes it show on.
            DisplayUtils.setShowHidden(!DisplayUtils.getShowHidden());
            activity.updateView();
        }
    }

    static class PinLockListener implements View.OnClickListener {
        final SettingsActivity activity;

        PinLockListener(SettingsActivity activity){
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            // A null PIN means the lock is off, so this click starts setting a PIN instead of
            // clearing one.
            if (AuthUtils.getPin() == null) {
                // user wants to set the pin
                final Intent pinResetIntent = new Intent(activity, PinResetActivity.class);
                pinResetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                activity.startActivity(pinResetIntent);
            } else {
                // user is disabling the pin
                AuthUtils.clearPin();
                // The label is redrawn here because no other screen opens and onResume will not
                // run.
                activity.updateView();
            }
        }
    }
}
