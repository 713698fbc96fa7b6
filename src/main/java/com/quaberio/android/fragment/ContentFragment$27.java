package com.quaberio.android.fragment;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

class ContentFragment$27 implements View.OnClickListener {
    final /* synthetic */ ContentFragment this$0;

    ContentFragment$27(ContentFragment contentFragment) {
        this.this$0 = contentFragment;
    }

    public void onClick(View view) {
        // Asks a local receiver to start adding content into the current folder, found by its tree
        // id.
        Intent intent = new Intent("ACTION_ADD_HERE");
        intent.putExtra("treeId", this.this$0.md.treeId);
        LocalBroadcastManager.getInstance(this.this$0.getActivity()).sendBroadcast(intent);
    }
}
