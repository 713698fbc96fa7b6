package com.quaberio.android.activity;

import android.view.View;

/**
 * Unlock keypad button that submits the entered PIN for checking.
 */
class PinSubmitActivity$12 implements View.OnClickListener {
    final PinSubmitActivity activity;

    PinSubmitActivity$12( PinSubmitActivity activity ){
        this.activity = activity;
    }

    @Override
    public void onClick( View v ) {
        activity.submit();
    }
}
