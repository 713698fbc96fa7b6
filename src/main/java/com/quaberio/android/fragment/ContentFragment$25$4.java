package com.quaberio.android.fragment;

import android.view.View;

import com.quaberio.android.bottomsheet.BottomSheet;
import com.quaberio.android.dialog.RenameDialog;

class ContentFragment$25$4 implements View.OnClickListener {
    final /* synthetic */ ContentFragment$25 this$1;
    final /* synthetic */ BottomSheet val$sheet;

    ContentFragment$25$4(ContentFragment$25 contentFragment$25, BottomSheet bottomSheet) {
        this.this$1 = contentFragment$25;
        this.val$sheet = bottomSheet;
    }

    public void onClick(View view) {
        // Opens the rename dialog for the folder being shown, then closes the sheet so it does not
        // stay over the dialog.
        new RenameDialog(this.this$1.this$0.md).show(this.this$1.this$0.getFragmentManager(), "tag");
        this.val$sheet.dismiss();
    }
}
