package com.quaberio.android.fragment;

import android.content.Intent;
import android.view.View;

import com.quaberio.android.App;
import com.quaberio.android.activity.ManageGuestsActivity;
import com.quaberio.android.bottomsheet.BottomSheet;

class ContentFragment$25$2 implements View.OnClickListener {
    final /* synthetic */ ContentFragment$25 this$1;
    final /* synthetic */ BottomSheet val$sheet;

    ContentFragment$25$2(ContentFragment$25 contentFragment$25, BottomSheet bottomSheet) {
        this.this$1 = contentFragment$25;
        this.val$sheet = bottomSheet;
    }

    public void onClick(View view) {
        // Opens guest management for the current folder, passing its tree id and display name as
        // extras.
        Intent intent = new Intent(App.getContext(), ManageGuestsActivity.class);
        intent.putExtra("treeId", this.this$1.this$0.md.treeId);
        intent.putExtra("name", this.this$1.this$0.md.name);
        // 268435456 is FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(268435456);
        this.this$1.this$0.getActivity().startActivity(intent);
        // Dismissed after starting the activity so the sheet is gone when the user comes back.
        this.val$sheet.dismiss();
    }
}
