package com.quaberio.android.fragment;

import android.view.View;

import com.quaberio.android.activity.PreloginActivity;

class Start3Fragment$1 implements View.OnClickListener
{
    final Start3Fragment fragment;
    
    Start3Fragment$1(final Start3Fragment fragment) {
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
