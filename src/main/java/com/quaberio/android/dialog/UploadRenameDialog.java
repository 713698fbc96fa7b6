/*
 * Asks for a file name before an upload of a content Uri is queued. The upload is either a new
 * file under parentTreeId or a replacement for an existing Metadata tree. The action button
 * validates the typed name and builds an UploadBundle for whichever case applies. If queueing
 * succeeds, a background upload broadcasts FINISH_ACTIVITY, and a foreground one opens an
 * UploadDialog. Every dismissal of an existing-file dialog stamps the tree's ignoredUploadAt and
 * stores it.
 */
package com.quaberio.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.quaberio.android.App;
import com.quaberio.android.FileUtils;
import com.quaberio.android.R;
import com.quaberio.android.StorageUtils;
import com.quaberio.android.fragment.UploadDialog;
import com.quaberio.android.model.UploadBundle;
import com.quaberio.android.network.model.Metadata;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

/*
Dialog that lets the user choose a file name before an upload is queued.
 */
@SuppressLint("ValidFragment")
@Instrumented
public class UploadRenameDialog extends DialogFragment implements TraceFieldInterface {

    public Trace _nr_trace;

    @Override
    public final void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

    private View rootView;
    /**
     * Null means a new file. Non-null selects the replacement bundle and triggers the timestamp
     * update in onDismiss.
     */
    private Metadata tree;
    /**
     * Only the new-file constructor sets this, so existing-file uploads always take the foreground
     * path with the progress dialog.
     */
    private boolean background = false;
    private String parentTreeId;
    private String filename;
    private Uri uri;

    public UploadRenameDialog() {

    }

    /**
     * Rename a file that already exists
     */
    public UploadRenameDialog(Metadata tree, Uri uri) {
        this.tree = tree;
        // Parent id and name come from the existing tree, so the field is pre-filled with its
        // current name.
        this.parentTreeId = tree.parentTreeId;
        this.filename = tree.name;
        this.uri = uri;
    }

    /**
     * Upload renaming - new filename
     */
    public UploadRenameDialog(String parentTreeId, String filename, Uri uri, boolean background) {
        this.tree = null;
        this.parentTreeId = parentTreeId;
        this.filename = filename;
        this.uri = uri;
        this.background = background;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        this.setRetainInstance(true);
        // Not cancelable, so back presses and outside taps don't close it; only the cancel and
        // action buttons dismiss.
        this.setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        rootView = getActivity().getLayoutInflater().inflate(R.layout.upload_rename_dialog, null);
        builder.setView(rootView);
        ((EditText) rootView.findViewById(R.id.name)).setText(filename);
        // For "photo.jpg", indexOf is 5 > 0, so the cursor goes before ".jpg". "a.tar.gz" puts it
        // before ".gz". ".bashrc" has indexOf 0, so the whole name is selected.
        if (filename.indexOf(".")>0) {
            ((EditText) rootView.findViewById(R.id.name)).setSelection(filename.lastIndexOf("."));
        } else {
            ((EditText) rootView.findViewById(R.id.name)).selectAll();
        }
        rootView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        rootView.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String name = ((EditText)rootView.findViewById(R.id.name)).getText().toString();
                // An invalid name sets an error on the field and leaves the dialog open for
                // another try.
                if (FileUtils.isValidFilename(name)) {
                    // Creates the upload object
                    UploadBundle item;
                    if (tree == null) {
                        // New File
                        item = new UploadBundle(name, uri, parentTreeId, background);
                    } else {
                        // Rename
                        item = new UploadBundle(name, uri, tree, background);

                    }
                    // If queueing fails, nothing is shown, but the dialog is still dismissed
                    // below.
                    if (App.queueUpload(item)) {
                        if (background) {
                            App.makeToast("Uploading in background");
                            App.updateSystemUploadNotification(item, -1);
                            // The broadcast carries parentTreeId under "treeId" so the listening
                            // screen can match it.
                            Intent intent = new Intent("FINISH_ACTIVITY");
                            intent.putExtra("treeId", parentTreeId);
                            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);
                        } else {
                            // The progress dialog is shown through the same fragment manager
                            // before this one dismisses itself.
                            new UploadDialog(item).show(getFragmentManager(), "tag");
                        }
                    }
                    dismiss();
                } else {
                    ((EditText)rootView.findViewById(R.id.name)).setError("Invalid name");
                }
            }
        });

        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Log.d("VXA", "uploadrename dialog dismissed");
        if (tree != null) {
            // Runs on every dismissal of an existing-file dialog, including cancel and after a
            // successful queue, and saves the tree with the new ignore time.
            tree.ignoredUploadAt = System.currentTimeMillis();
            StorageUtils.addDownloadedItem(tree);
            Log.d("VXA", "updating ignored time");
        }
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();

        // Keep the retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);

        super.onDestroyView();
    }

    /**
     * New Relic methods
     */
    @Override
    public void onStart() {
        super.onStart();
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
