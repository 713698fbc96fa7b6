package com.quaberio.android.fragment;

import android.content.Intent;
import android.widget.CompoundButton;

import com.quaberio.android.activity.PinResetActivity;

class SettingsFragment$2 implements CompoundButton.OnCheckedChangeListener {
    final /* synthetic */ SettingsFragment this$0;

    SettingsFragment$2(SettingsFragment settingsFragment) {
        this.this$0 = settingsFragment;
    }

    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        // Both checking and unchecking open the PIN reset screen; the switch's new state is not
        // used here.
        this.this$0.startActivity(new Intent(this.this$0.getActivity(), PinResetActivity.class));
    }
}
