package com.quaberio.android.activity;

import android.view.View;

/**
 * Keypad button that submits the PIN entered so far.
 */
class PinResetActivity$12 implements View.OnClickListener {
    final PinResetActivity activity;

    PinResetActivity$12( PinResetActivity activity ){
        this.activity = activity;
    }

    @Override
    public void onClick( View v ) {
        activity.submit();
    }
}
