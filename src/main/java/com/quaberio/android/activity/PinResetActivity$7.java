package com.quaberio.android.activity;

import android.view.View;

/**
 * Keypad button that adds the digit 7 to the PIN being entered.
 */
class PinResetActivity$7 implements View.OnClickListener {
    final PinResetActivity activity;

    PinResetActivity$7( PinResetActivity activity ){
        this.activity = activity;
    }

    @Override
    public void onClick( View v ) {
        activity.addChar( "7" );
    }
}
