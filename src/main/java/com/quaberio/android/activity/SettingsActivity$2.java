package com.quaberio.android.activity;

import android.view.View;

import com.quaberio.android.DisplayUtils;

class SettingsActivity$2 implements View.OnClickListener {
    final SettingsActivity activity;

    SettingsActivity$2(SettingsActivity activity){
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        // Flips the show-hidden setting, then calls updateView so the screen shows the new value.
        DisplayUtils.setShowHidden(!DisplayUtils.getShowHidden());
        activity.updateView();
    }
}
