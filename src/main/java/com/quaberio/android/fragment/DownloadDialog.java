/*
 * Shows a progress dialog that cannot be cancelled for one Metadata item's download, keyed by its
 * treeId, and hands the finished file to an external viewer. Building the dialog registers three
 * local broadcast receivers for progress, completion and cancellation, then reads
 * App.treeIdDownloadStatus. A tree missing from that map but found on storage is opened at once. A
 * tree missing from the map and not on storage closes the dialog. A stored 0–100 value sets the
 * bar. Later broadcasts move the bar, open the file or close the dialog until the view is
 * destroyed and the receivers are unregistered.
 */
package com.quaberio.android.fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.R;
import com.quaberio.android.StorageUtils;
import com.quaberio.android.network.model.Metadata;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

import java.io.File;
import java.util.Locale;

/**
 * Lint is silenced because the fragment has a non-default constructor that carries the item.
 */
@SuppressLint("ValidFragment")
@Instrumented
public class DownloadDialog extends DialogFragment implements TraceFieldInterface {
    private TextView mMsg;
    private ProgressBar mProgressBar;
    private TextView mTitle;
    private DownloadProgressReceiver downloadBroadcastReceiver = null;
    private DownloadCompleteReceiver downloadCompleteReceiver = null;
    private DownloadCancelledReceiver downloadCancelledReceiver = null;
    /**
     * Set by openFile to the expected location of the downloaded file.
     */
    File file = null;
    /**
     * Copied from the item and matched against the treeId extra of completion broadcasts; null
     * when the no-argument constructor is used.
     */
    String treeId = null;

    public String message;
    public String title;
    private Metadata item;

    public Trace _nr_trace;

    @Override
    public final void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

    /**
     * Leaves item, title, message and treeId null, while the receivers and openFile read item and
     * treeId.
     */
    public DownloadDialog() {
    }

    public DownloadDialog(Metadata item, String title) {
        super();
        this.title = title;
        this.message = item.name;
        this.item = item;
        this.treeId = item.treeId;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (downloadBroadcastReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
        if (downloadCompleteReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadCompleteReceiver);
        if (downloadCancelledReceiver != null)
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadCancelledReceiver);
    }

    /*
	 * (non-Javadoc)
	 * @see android.support.v4.app.DialogFragment#onCreateDialog(android.os.Bundle)
	 */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction

        this.setRetainInstance(true);
        // Back and outside taps do nothing, so only the cancel button, a cancellation broadcast or
        // openFile close the dialog.
        this.setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // inflate the layout of the dialog
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // No parent is passed because the AlertDialog supplies the container through setView.
        View rootView = inflater.inflate(R.layout.progress_dialog_layout, null);


        builder.setView(rootView);
        mTitle = (TextView) rootView.findViewById(R.id.title);
        mMsg = (TextView) rootView.findViewById(R.id.message);
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);

        mTitle.setText(title);
        mMsg.setText(message);


        // The receivers are registered before the status check, so a completion arriving meanwhile
        // is still caught. onDestroyView unregisters them.
        downloadBroadcastReceiver = new DownloadProgressReceiver();
        downloadCompleteReceiver = new DownloadCompleteReceiver();
        downloadCancelledReceiver = new DownloadCancelledReceiver();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadBroadcastReceiver, new IntentFilter("DOWNLOAD_PROGRESS"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadCompleteReceiver, new IntentFilter("DOWNLOAD_COMPLETE"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(downloadCancelledReceiver, new IntentFilter("DOWNLOAD_CANCELLED"));

        // handles case where tree already downloaded
        if (!App.treeIdDownloadStatus.containsKey(treeId) && StorageUtils.treeAlreadyDownloaded(treeId)) {
            Log.d("VXA", "tree not found in downloadstatus and already downloaded. assuming downloaded.");
            openFile();
        } else { // otherwise shows the current download progress
            // Example: a stored 42 sets the bar to 42. A stored -1 or 150 fails the range check
            // and leaves the bar as the layout defines it.
            Integer progress = App.treeIdDownloadStatus.get(treeId);
            if (progress == null) {
                dismiss();
            } else if (progress >= 0 && progress <= 100) {
                updateProgress(progress);
            }
        }

        rootView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes the item from the app's download queue before closing, so its download
                // is no longer pending.
                App.unqueueDownload(item);
                dismiss();
            }
        });

        // Create the AlertDialog object and return it
        return builder.create();
    }


    /* (non-Javadoc)
     * @see android.support.v4.app.DialogFragment#onDismiss(android.content.DialogInterface)
     */
    @Override
    public void onDismiss(final DialogInterface dialog) {
        super.onDismiss(dialog);

    }


    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // keeps the retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance())
            dialog.setDismissMessage(null);
        // Unregistering here, and not only in onDestroy, stops broadcasts from reaching views that
        // no longer exist while the retained instance lives on.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadBroadcastReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadCompleteReceiver);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(downloadCancelledReceiver);
        super.onDestroyView();
    }

    public class DownloadProgressReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Matches against item.treeId, while the completion receiver uses the copied treeId
            // field; both hold the same value from the constructor.
            if (intent.getExtras().getString("treeId").equals(item.treeId)) {
                updateProgress(intent.getExtras().getInt("progress"));
            }
        }
    }

    public class DownloadCompleteReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Compares with the tree id on the left, so a completion broadcast with no treeId is
            // simply ignored, as is one that arrives after this dialog has closed.
            if (isAdded() && DownloadDialog.this.treeId.equals(intent.getExtras().getString("treeId"))) {
                DownloadDialog.this.openFile();
            }
        }
    }

    public class DownloadCancelledReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // No treeId filter is applied, so a cancellation broadcast for any download closes
            // this dialog.
            dismiss();
        }
    }

    /**
     * Clears the indeterminate state so the bar shows the given value, treated as a percentage
     * like the 0–100 check in onCreateDialog.
     */
    public void updateProgress(int progress) {
        mProgressBar.setIndeterminate(false);
        mProgressBar.setProgress(progress);
    }


    public void openFile() {
        file = new File(StorageUtils.getDownloadFolder().getAbsolutePath(), StorageUtils.buildFilename(item));
        // The extension is taken from the file URI and lower-cased with an English locale. For
        // example, "report.PDF" yields "pdf" on any device locale and then maps to
        // "application/pdf".
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString()).toLowerCase(Locale.ENGLISH);
        String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        try {
            // An extension the MIME map does not know falls back to a wildcard type, so any
            // installed viewer may be offered.
            if (mimetype == null)
                mimetype = "*/*";

            // The file is in the app's private files dir, so it goes through the FileProvider
            // authority.
            Uri uri = FileProvider.getUriForFile(App.getContext(), "com.quaberio.fileprovider", file);

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setDataAndType(uri, mimetype);
            // The viewer gets read and write access to this one content URI without needing
            // storage permission.
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            Log.d("VXA", "Opening with flags!: " + uri.toString());
            // Needed when the intent is started outside an existing task; it sits beside the
            // activity's own start below.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Request code 1337 is what the hosting activity's onActivityResult receives when the
            // viewer returns.
            getActivity().startActivityForResult(intent, 1337);
        } catch (Exception e) {
            // Any exception in the block lands here, such as no activity handling the intent or
            // FileProvider refusing the path, and the user sees a toast instead of a crash.
            App.makeToast(App.getContext().getResources().getString(R.string.no_app_found));
        }
        // Runs on success and failure alike, so the dialog always closes after an open attempt.
        dismiss();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reports the dialog's start and stop to the New Relic agent's app-state tracking, matched
        // by the call in onStop.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
