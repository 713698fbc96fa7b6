package com.quaberio.android.activity;

import android.view.View;

/**
 * Unlock keypad button that removes the last character of the entered PIN.
 */
class PinSubmitActivity$11 implements View.OnClickListener {
    final PinSubmitActivity activity;

    PinSubmitActivity$11( PinSubmitActivity activity ){
        this.activity = activity;
    }

    @Override
    public void onClick( View v ) {
        activity.delChar();
    }
}
