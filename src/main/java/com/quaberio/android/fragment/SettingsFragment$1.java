package com.quaberio.android.fragment;

import android.widget.CompoundButton;

import com.quaberio.android.DisplayUtils;

class SettingsFragment$1 implements CompoundButton.OnCheckedChangeListener {
    final /* synthetic */ SettingsFragment this$0;

    SettingsFragment$1(SettingsFragment settingsFragment) {
        this.this$0 = settingsFragment;
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Stores the hidden-files setting at once on each toggle, whether checked or unchecked.
        DisplayUtils.setShowHidden(isChecked);
    }
}
