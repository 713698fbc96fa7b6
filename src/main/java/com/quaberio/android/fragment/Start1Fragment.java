/*
 * First intro page: Next moves the hosting PreloginActivity's pager on one page, and Skip jumps
 * straight to its last page.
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
 * Intro page 1 of the launcher's pager.
 */
public class Start1Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_start1, container, false);
        rootView.findViewById(R.id.next).setOnClickListener(new NextListener(this));
        rootView.findViewById(R.id.skip).setOnClickListener(new SkipListener(this));
        return rootView;
    }

    static class NextListener implements View.OnClickListener
    {
        final Start1Fragment fragment;

        NextListener(final Start1Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * The host is cast to PreloginActivity without a check, so this page works only inside
         * that activity; any other host throws ClassCastException.
         */
        public void onClick(final View view) {
            ((PreloginActivity)this.fragment.getActivity()).gotoNextPage();
        }
    }

    static class SkipListener implements View.OnClickListener
    {
        final Start1Fragment fragment;

        SkipListener(final Start1Fragment fragment) {
            this.fragment = fragment;
        }

        /**
         * Skip passes over all the remaining intro pages in one step, using the same unchecked
         * cast.
         */
        public void onClick(final View view) {
            ((PreloginActivity)this.fragment.getActivity()).gotoLastPage();
        }
    }
}
