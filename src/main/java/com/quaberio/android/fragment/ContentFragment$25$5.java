package com.quaberio.android.fragment;

import android.view.View;

import com.quaberio.android.bottomsheet.BottomSheet;
import com.quaberio.android.dialog.DeleteDialog;

class ContentFragment$25$5 implements View.OnClickListener {
    final /* synthetic */ ContentFragment$25 this$1;
    final /* synthetic */ BottomSheet val$sheet;

    ContentFragment$25$5(ContentFragment$25 contentFragment$25, BottomSheet bottomSheet) {
        this.this$1 = contentFragment$25;
        this.val$sheet = bottomSheet;
    }

    public void onClick(View view) {
        // Opens the delete confirmation for the folder being shown; nothing is deleted here before
        // the dialog.
        new DeleteDialog(this.this$1.this$0.md).show(this.this$1.this$0.getFragmentManager(), "tag");
        this.val$sheet.dismiss();
    }
}
