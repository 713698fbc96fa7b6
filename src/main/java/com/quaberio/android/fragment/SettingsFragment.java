/*
 * Shows two settings controls. The show-hidden box writes its state through DisplayUtils at once.
 * The PIN switch starts on when AuthUtils holds a PIN, and every change to it opens
 * PinResetActivity.
 */
package com.quaberio.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.quaberio.android.AuthUtils;
import com.quaberio.android.DisplayUtils;
import com.quaberio.android.R;
import android.content.Intent;
import com.quaberio.android.activity.PinResetActivity;

/**
 * Settings page with a show-hidden check box and a PIN switch; SettingsActivity is the screen in use.
 */
public class SettingsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        CompoundButton showHidden = (CompoundButton) rootView.findViewById(R.id.show_hidden);
        CompoundButton pinLock = (CompoundButton) rootView.findViewById(R.id.pin_lock);
        // States are set before the listeners so that showing them does not act on them.
        showHidden.setChecked(DisplayUtils.getShowHidden());
        pinLock.setChecked(AuthUtils.getPin() != null);
        showHidden.setOnCheckedChangeListener(new ShowHiddenListener(this));
        pinLock.setOnCheckedChangeListener(new PinLockListener(this));
        return rootView;
    }

    static class ShowHiddenListener implements CompoundButton.OnCheckedChangeListener {
        final SettingsFragment fragment;

        ShowHiddenListener(SettingsFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Each toggle is stored immediately; there is no separate save step.
         */
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            DisplayUtils.setShowHidden(isChecked);
        }
    }

    static class PinLockListener implements CompoundButton.OnCheckedChangeListener {
        final SettingsFragment fragment;

        PinLockListener(SettingsFragment fragment) {
            this.fragment = fragment;
        }

        /**
         * isChecked is not read: turning the switch on and turning it off both open
         * PinResetActivity, and the switch itself stays in its new position here.
         */
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            this.fragment.startActivity(new Intent(this.fragment.getActivity(), PinResetActivity.class));
        }
    }
}
