package com.quaberio.android.fragment;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

class ContentFragment$20 implements View.OnClickListener {
    final /* synthetic */ ContentFragment this$0;

    ContentFragment$20(ContentFragment contentFragment) {
        this.this$0 = contentFragment;
    }

    public void onClick(View view) {
        // Broadcasts locally with no extras, so any receiver registered for "MENU_TOGGLED" in this
        // process decides what toggling means.
        Intent intent = new Intent("MENU_TOGGLED");
        LocalBroadcastManager.getInstance(this.this$0.getActivity()).sendBroadcast(intent);
    }
}
