package com.quaberio.android.fragment;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.quaberio.android.R;

class DrawerFragment$3 implements View.OnClickListener {
    final /* synthetic */ DrawerFragment this$0;
    final /* synthetic */ View val$rootView;

    DrawerFragment$3(DrawerFragment drawerFragment, View view) {
        this.this$0 = drawerFragment;
        this.val$rootView = view;
    }

    public void onClick(View view) {
        this.this$0.unselectAllViews();
        // Moves the selection to the shared-links entry; the target is a menu key sent in the
        // treeId extra.
        this.this$0.selectView(this.val$rootView.findViewById(R.id.shared_links));
        Intent intent = new Intent("NAVIGATE_TO");
        intent.putExtra("treeId", "MENU_SHARED_LINKS");
        LocalBroadcastManager.getInstance(this.this$0.getActivity()).sendBroadcast(intent);
    }
}
