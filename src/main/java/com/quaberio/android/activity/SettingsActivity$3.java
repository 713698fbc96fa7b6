package com.quaberio.android.activity;

import android.content.Intent;
import android.view.View;

import com.quaberio.android.AuthUtils;

class SettingsActivity$3 implements View.OnClickListener {
    final SettingsActivity activity;

    SettingsActivity$3(SettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // One button toggles the PIN: with no PIN set it opens PinResetActivity to create one,
        // otherwise it clears the PIN at once without asking for it.
        if (AuthUtils.getPin() == null) {
            // user wants to set the pin
            final Intent pinResetIntent = new Intent(activity, PinResetActivity.class);
            pinResetIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(pinResetIntent);
        } else {
            // user is disabling the pin
            AuthUtils.clearPin();
            // Refresh the screen so it shows that no PIN is set any more.
            activity.updateView();
        }
    }
}
