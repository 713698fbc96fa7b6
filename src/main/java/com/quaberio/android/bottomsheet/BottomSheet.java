package com.quaberio.android.bottomsheet;

import android.app.Activity;
import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;

/**
 * Dialog that shows one view along the bottom of the screen, the full width of it; a tap outside
 * closes it.
 */
public class BottomSheet extends Dialog {

    public BottomSheet(Activity activity, View view) {
        super(activity);
        // Must come before setContentView; the framework does not allow a window feature to be
        // requested once content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        setCanceledOnTouchOutside(true);
        Window window = getWindow();
        // Set on the window after the content, so the sheet sits on the bottom edge, spans the
        // full width and is only as tall as its view.
        window.setGravity(Gravity.BOTTOM);
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }
}
