package com.quaberio.android.fragment;

import android.view.View;

import com.quaberio.android.App;
import com.quaberio.android.bottomsheet.BottomSheet;
import com.quaberio.android.job.NetEnumerateJob;

class ContentFragment$25$3 implements View.OnClickListener {
    final /* synthetic */ ContentFragment$25 this$1;
    final /* synthetic */ BottomSheet val$sheet;

    ContentFragment$25$3(ContentFragment$25 contentFragment$25, BottomSheet bottomSheet) {
        this.this$1 = contentFragment$25;
        this.val$sheet = bottomSheet;
    }

    public void onClick(View view) {
        // Queues a background network enumeration of the current tree; the toast only confirms
        // queuing, not completion.
        App.getInstance().getActiveJobManager().addJobInBackground(new NetEnumerateJob(this.this$1.this$0.md.treeId));
        App.makeToast("Refreshing...");
        // The sheet closes right away without waiting for the refresh.
        this.val$sheet.dismiss();
    }
}
