package com.quaberio.android.fragment;

import android.view.View;
import android.widget.TextView;

import com.quaberio.android.R;
import com.quaberio.android.bottomsheet.BottomSheet;

class ContentFragment$25 implements View.OnClickListener {
    final /* synthetic */ ContentFragment this$0;

    ContentFragment$25(ContentFragment contentFragment) {
        this.this$0 = contentFragment;
    }

    /**
     * Builds a fresh bottom sheet of folder actions on every tap.
     */
    public void onClick(View view) {
        View inflate = this.this$0.getLayoutInflater(null).inflate(R.layout.bs_location_more, null, false);
        BottomSheet bottomSheet = new BottomSheet(this.this$0.getActivity(), inflate);
        ((TextView) inflate.findViewById(R.id.name)).setText(this.this$0.md.name);
        // Each action gets the sheet so it can dismiss it after acting; all actions work on this
        // fragment's current md.
        inflate.findViewById(R.id.invite_guest).setOnClickListener(new ContentFragment$25$1(this, bottomSheet));
        inflate.findViewById(R.id.manage_guests).setOnClickListener(new ContentFragment$25$2(this, bottomSheet));
        inflate.findViewById(R.id.refresh).setOnClickListener(new ContentFragment$25$3(this, bottomSheet));
        inflate.findViewById(R.id.rename).setOnClickListener(new ContentFragment$25$4(this, bottomSheet));
        inflate.findViewById(R.id.delete).setOnClickListener(new ContentFragment$25$5(this, bottomSheet));
        // Shown only after every listener is attached, so no action can be tapped before it is
        // wired.
        bottomSheet.show();
    }
}
