package com.quaberio.android.fragment;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

class SharedByMeFragment$5 implements View.OnClickListener
{
    final SharedByMeFragment fragment;
    
    SharedByMeFragment$5(final SharedByMeFragment fragment) {
        this.fragment = fragment;
    }
    
    public void onClick(final View view) {
        // The broadcast carries no extras, so every receiver registered for this action reacts the
        // same way whatever was clicked.
        final Intent sender = new Intent("MENU_TOGGLED");
        LocalBroadcastManager.getInstance(this.fragment.getActivity()).sendBroadcast(sender);
    }
}
