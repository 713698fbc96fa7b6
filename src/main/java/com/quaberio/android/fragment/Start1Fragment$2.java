package com.quaberio.android.fragment;

import android.view.View;

import com.quaberio.android.activity.PreloginActivity;

class Start1Fragment$2 implements View.OnClickListener
{
    final Start1Fragment fragment;
    
    Start1Fragment$2(final Start1Fragment fragment) {
        this.fragment = fragment;
    }
    
    /**
     * Jumps to the final page rather than the next one; the host must be a PreloginActivity or the
     * cast fails.
     */
    public void onClick(final View view) {
        ((PreloginActivity)this.fragment.getActivity()).gotoLastPage();
    }
}
