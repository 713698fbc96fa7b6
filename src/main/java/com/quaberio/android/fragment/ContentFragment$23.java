package com.quaberio.android.fragment;

import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.quaberio.android.App;
import com.quaberio.android.FileUtils;
import com.quaberio.android.R;
import com.quaberio.android.dialog.UploadRenameDialog;

class ContentFragment$23 implements View.OnClickListener {
    final /* synthetic */ ContentFragment this$0;

    ContentFragment$23(ContentFragment contentFragment) {
        this.this$0 = contentFragment;
    }

    public void onClick(View view) {
        // Reads the shared stream from the pending upload bundle; nothing happens when no stream
        // URI is present.
        Uri uri = (Uri) this.this$0.uploadingToWork.getParcelable("android.intent.extra.STREAM");
        if (uri != null) {
            Log.d("VXA", "uri: " + uri);
            // File URIs need storage permission; the request is only started here, and the rename
            // dialog below still opens before the user answers.
            if (uri.toString().startsWith("file") && !App.hasStoragePermissions()) {
                App.makeToast(App.getContext().getResources().getString(R.string.app_requires_storage_permission));
                App.requestStoragePermissions(this.this$0.getActivity());
            }
            // Strips characters not allowed in file names, e.g. "a:b?.txt" becomes "ab.txt"; a
            // name made only of such characters becomes empty.
            new UploadRenameDialog(this.this$0.md.treeId, FileUtils.getFileNameByUri(uri).replaceAll("[\\\\/:*?\"<>|]*", ""), uri, true).show(this.this$0.getFragmentManager(), "tag");
        }
    }
}
