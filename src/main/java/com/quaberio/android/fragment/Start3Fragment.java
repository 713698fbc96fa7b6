/*
 * Third intro page; its only control, Next, moves the hosting PreloginActivity's pager on one
 * page, and there is no Skip here.
 */
package com.quaberio.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaberio.android.R;
import com.quaberio.android.activity.PreloginActivity;

/**
 * Intro page 3 of the launcher's pager.
 */
public class Start3Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_start3, container, false);
        rootView.findViewById(R.id.next).setOnClickListener(new NextListener(this));
        return rootView;
    }

    static class NextListener implements View.OnClickListener
    {
        final Start3Fragment fragment;

        NextListener(final Start3Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The host is cast to PreloginActivity without a check, so any other host throws
         * ClassCastException.
         */
        public void onClick(final View view) {
            ((PreloginActivity)this.fragment.getActivity()).gotoNextPage();
        }
    }
}
