package com.quaberio.android.fragment;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;

import com.quaberio.android.network.model.Drive;
import com.quaberio.android.network.model.Metadata;

import java.util.ArrayList;

class DrawerFragment$1 implements View.OnClickListener {
    final /* synthetic */ DrawerFragment this$0;
    final /* synthetic */ Drive val$drive;
    final /* synthetic */ View val$driveView;

    DrawerFragment$1(DrawerFragment drawerFragment, View view, Drive drive) {
        this.this$0 = drawerFragment;
        this.val$driveView = view;
        this.val$drive = drive;
    }

    /**
     * Marks only this drive as selected, then asks the host to navigate to the drive's root.
     */
    public void onClick(View view) {
        this.this$0.unselectAllViews();
        this.this$0.selectView(this.val$driveView);
        Intent intent = new Intent("NAVIGATE_TO");
        ArrayList<Metadata> arrayList = new ArrayList<>();
        // The path holds a single entry, the drive root, so navigation starts at the top level.
        arrayList.add(new Metadata(this.val$drive.getTreeId(), null, this.val$drive.getId(), this.val$drive.name));
        intent.putExtra("mdPath", arrayList);
        LocalBroadcastManager.getInstance(this.this$0.getActivity()).sendBroadcast(intent);
    }
}
