package com.quaberio.android.activity;

import android.view.View;

/**
 * Unlock keypad button that adds the digit 2 to the entered PIN.
 */
class PinSubmitActivity$2 implements View.OnClickListener {
    final PinSubmitActivity activity;

    PinSubmitActivity$2( PinSubmitActivity activity ){
        this.activity = activity;
    }

    @Override
    public void onClick( View v ) {
        activity.addChar( "2" );
    }
}
