package com.quaberio.android.fragment;

import android.view.View;

import com.quaberio.android.dialog.LogOutDialog;

class DrawerFragment$6 implements View.OnClickListener {
    final /* synthetic */ DrawerFragment this$0;

    DrawerFragment$6(DrawerFragment drawerFragment) {
        this.this$0 = drawerFragment;
    }

    public void onClick(View view) {
        // Log-out goes through a confirmation dialog and never happens straight from the drawer.
        new LogOutDialog().show(this.this$0.getFragmentManager(), "tag");
    }
}
