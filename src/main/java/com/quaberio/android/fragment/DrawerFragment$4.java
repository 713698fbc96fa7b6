package com.quaberio.android.fragment;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

class DrawerFragment$4 implements View.OnClickListener {
    final /* synthetic */ DrawerFragment this$0;

    DrawerFragment$4(DrawerFragment drawerFragment) {
        this.this$0 = drawerFragment;
    }

    public void onClick(View view) {
        // Sends the help menu key; the drawer selection is left as it is.
        Intent intent = new Intent("NAVIGATE_TO");
        intent.putExtra("treeId", "MENU_HELP_FEEDBACK");
        LocalBroadcastManager.getInstance(this.this$0.getActivity()).sendBroadcast(intent);
    }
}
