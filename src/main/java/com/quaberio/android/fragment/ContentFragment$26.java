package com.quaberio.android.fragment;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;

import com.quaberio.android.R;
import com.quaberio.android.network.model.Metadata;

class ContentFragment$26 implements View.OnTouchListener {
    final /* synthetic */ ContentFragment this$0;
    final /* synthetic */ Metadata val$metadata;

    ContentFragment$26(ContentFragment contentFragment, Metadata metadata) {
        this.this$0 = contentFragment;
        this.val$metadata = metadata;
    }

    /**
     * Opens the touched item as a new ContentFragment on the touch's first event, so one gesture
     * pushes one fragment.
     */
    public boolean onTouch(View view, MotionEvent motionEvent) {
        if (motionEvent.getAction() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        ContentFragment contentFragment = new ContentFragment();
        // A copy of this fragment's arguments, so its own still name its folder.
        Bundle arguments = new Bundle(this.this$0.getArguments());
        arguments.putSerializable("mdPath", this.this$0.mdPath);
        arguments.putSerializable("treeId", this.val$metadata.treeId);
        contentFragment.setArguments(arguments);
        FragmentManager fragmentManager = this.this$0.getFragmentManager();
        // The back-stack entry is named after the parent folder's tree id, so going back can pop
        // to it by name.
        fragmentManager.beginTransaction().replace(R.id.content_frame, contentFragment).addToBackStack(this.this$0.md.treeId).commit();
        // Returning false leaves the event unconsumed, so other handlers still get it.
        return false;
    }
}
