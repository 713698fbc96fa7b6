package com.quaberio.android.activity;

import android.view.View;

/**
 * Unlock keypad button that adds the digit 1 to the entered PIN.
 */
class PinSubmitActivity$1 implements View.OnClickListener {
    final PinSubmitActivity activity;

    PinSubmitActivity$1( PinSubmitActivity activity ){
        this.activity = activity;
    }

    @Override
    public void onClick( View v ) {
        activity.addChar( "1" );
    }
}
