package com.quaberio.android.fragment;

import android.view.View;

import com.quaberio.android.activity.PreloginActivity;

class Start1Fragment$1 implements View.OnClickListener
{
    final Start1Fragment fragment;
    
    Start1Fragment$1(final Start1Fragment fragment) {
        this.fragment = fragment;
    }
    
    /**
     * Casts the host to PreloginActivity, so this fragment must only be attached to that activity
     * or the click throws.
     */
    public void onClick(final View view) {
        ((PreloginActivity)this.fragment.getActivity()).gotoNextPage();
    }
}
