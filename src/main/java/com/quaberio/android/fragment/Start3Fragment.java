package com.quaberio.android.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quaberio.android.R;

/**
 * Intro page 3 of the launcher's pager.
 */
public class Start3Fragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_start3, container, false);
        rootView.findViewById(R.id.next).setOnClickListener(new Start3Fragment$1(this));
        return rootView;
    }
}
