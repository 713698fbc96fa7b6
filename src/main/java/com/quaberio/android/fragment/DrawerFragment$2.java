package com.quaberio.android.fragment;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.quaberio.android.R;

class DrawerFragment$2 implements View.OnClickListener {
    final /* synthetic */ DrawerFragment this$0;
    final /* synthetic */ View val$rootView;

    DrawerFragment$2(DrawerFragment drawerFragment, View view) {
        this.this$0 = drawerFragment;
        this.val$rootView = view;
    }

    public void onClick(View view) {
        this.this$0.unselectAllViews();
        // Moves the selection to the on-device entry; navigation uses a fixed menu id in place of
        // a real tree id.
        this.this$0.selectView(this.val$rootView.findViewById(R.id.on_device));
        Intent intent = new Intent("NAVIGATE_TO");
        // "MENU_RECENTLY_DOWNLOADED" is a menu key sent in the treeId extra, not a folder.
        intent.putExtra("treeId", "MENU_RECENTLY_DOWNLOADED");
        LocalBroadcastManager.getInstance(this.this$0.getActivity()).sendBroadcast(intent);
    }
}
