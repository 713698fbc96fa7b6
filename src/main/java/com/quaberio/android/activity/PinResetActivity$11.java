package com.quaberio.android.activity;

import android.view.View;

/**
 * Keypad button that removes the last character of the PIN being entered.
 */
class PinResetActivity$11 implements View.OnClickListener {
    final PinResetActivity activity;

    PinResetActivity$11( PinResetActivity activity ){
        this.activity = activity;
    }

    @Override
    public void onClick( View v ) {
        activity.delChar();
    }
}
