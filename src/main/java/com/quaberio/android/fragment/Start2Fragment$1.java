package com.quaberio.android.fragment;

import android.view.View;

import com.quaberio.android.activity.PreloginActivity;

class Start2Fragment$1 implements View.OnClickListener
{
    final Start2Fragment fragment;
    
    Start2Fragment$1(final Start2Fragment fragment) {
        this.fragment = fragment;
    }
    
    /**
     * Advances the pager one page; the host must be a PreloginActivity or the cast throws
     * ClassCastException.
     */
    public void onClick(final View view) {
        ((PreloginActivity)this.fragment.getActivity()).gotoNextPage();
    }
}
