package com.quaberio.android.activity;

import android.view.View;

/**
 * Keypad button that adds the digit 3 to the PIN being entered.
 */
class PinResetActivity$3 implements View.OnClickListener {
    final PinResetActivity activity;

    PinResetActivity$3( PinResetActivity activity ){
        this.activity = activity;
    }

    @Override
    public void onClick( View v ) {
        activity.addChar( "3" );
    }
}
