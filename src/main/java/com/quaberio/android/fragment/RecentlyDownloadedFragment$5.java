package com.quaberio.android.fragment;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

class RecentlyDownloadedFragment$5 implements View.OnClickListener {
    final /* synthetic */ RecentlyDownloadedFragment this$0;

    RecentlyDownloadedFragment$5(RecentlyDownloadedFragment recentlyDownloadedFragment) {
        this.this$0 = recentlyDownloadedFragment;
    }

    public void onClick(View view) {
        // Same local "MENU_TOGGLED" broadcast as the content screen, so the same receiver handles
        // both.
        Intent intent = new Intent("MENU_TOGGLED");
        LocalBroadcastManager.getInstance(this.this$0.getActivity()).sendBroadcast(intent);
    }
}
