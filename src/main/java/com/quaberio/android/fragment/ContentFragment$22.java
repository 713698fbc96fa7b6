package com.quaberio.android.fragment;

import android.view.View;

class ContentFragment$22 implements View.OnClickListener {
    final /* synthetic */ ContentFragment this$0;

    ContentFragment$22(ContentFragment contentFragment) {
        this.this$0 = contentFragment;
    }

    public void onClick(View view) {
        // Closes the whole hosting activity, not just this fragment.
        this.this$0.getActivity().finish();
    }
}
