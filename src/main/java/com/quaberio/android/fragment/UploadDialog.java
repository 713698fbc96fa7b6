/*
 * Shows the progress of one queued upload in a non-cancelable dialog and closes it when that
 * upload finishes, fails or is cancelled. onCreateDialog builds the view and registers six
 * local-broadcast receivers. It also checks App.bundleUploadStatus for an upload that has already
 * ended, and onDestroyView removes the receivers again. Every receiver identifies the upload by an
 * "item" extra equal to item.toString(), the same string used as the status map key. Progress
 * broadcasts move the bar, and each completion or failure broadcast shows its own toast and
 * dismisses the dialog.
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
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.R;
import com.quaberio.android.model.UploadBundle;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

@SuppressLint("ValidFragment")
@Instrumented
public class UploadDialog extends DialogFragment implements TraceFieldInterface
{
    /**
     * Set by the instrumentation agent through _nr_setTrace; nothing else in this class reads it.
     */
    public Trace _nr_trace;

    @Override
    public final void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

    /**
     * Its toString() is the key that ties broadcasts and App.bundleUploadStatus entries to this
     * dialog.
     */
    private UploadBundle item;
    private UploadProgressReceiver uploadProgressReceiver;
    private UploadCompleteReceiver uploadCompleteReceiver;
    private UploadFailedNetReceiver uploadFailedNetReceiver;
    private UploadFailedPermissionReceiver uploadFailedPermissionReceiver;
    private UploadFailedDNEReceiver uploadFailedDNEReceiver;
    private UploadFailedUnknownReceiver uploadFailedUnknownReceiver;
    private TextView mTitle;
    private TextView mMsg;
    private ProgressBar mProgressBar;
    /**
     * Held in fields rather than arguments; onCreateDialog copies them into mTitle and mMsg each
     * time it builds the view.
     */
    private String title;
    private String message;
    
    /**
     * The title is read from resources at construction, and the message is fixed text.
     */
    public UploadDialog(final UploadBundle item) {
        this.title = App.getContext().getResources().getString(R.string.uploading);
        this.message = "Please wait";
        this.item = item;
    }
    
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Keeps this instance, with its item and the receivers' outer reference, across
        // configuration changes.
        this.setRetainInstance(true);
        // Back and outside taps are ignored, so the cancel button and the upload's result are the
        // only ways this dialog closes.
        this.setCancelable(false);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        final View rootView = this.getActivity().getLayoutInflater().inflate(R.layout.progress_dialog_layout, null);
        builder.setView(rootView);
        this.mTitle = (TextView)rootView.findViewById(R.id.title);
        this.mMsg = (TextView)rootView.findViewById(R.id.message);
        this.mProgressBar = (ProgressBar)rootView.findViewById(R.id.progressBar);
        rootView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                // Takes the upload off App's queue before closing, so cancelling affects the
                // upload and not just the dialog.
                App.unqueueUpload(UploadDialog.this.item);
                UploadDialog.this.dismiss();
            }
        });
        this.mTitle.setText(this.title);
        this.mMsg.setText(this.message);
        // Each onCreateDialog call registers a fresh set; onDestroyView unregisters it.
        this.uploadProgressReceiver = new UploadProgressReceiver();
        this.uploadCompleteReceiver = new UploadCompleteReceiver();
        this.uploadFailedNetReceiver = new UploadFailedNetReceiver();
        this.uploadFailedPermissionReceiver = new UploadFailedPermissionReceiver();
        this.uploadFailedDNEReceiver = new UploadFailedDNEReceiver();
        this.uploadFailedUnknownReceiver = new UploadFailedUnknownReceiver();
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.uploadProgressReceiver, new IntentFilter("UPLOAD_PROGRESS"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.uploadCompleteReceiver, new IntentFilter("UPLOAD_COMPLETE"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.uploadFailedNetReceiver, new IntentFilter("UPLOAD_FAILED_NET"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.uploadFailedPermissionReceiver, new IntentFilter("UPLOAD_FAILED_PERMISSION"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.uploadFailedDNEReceiver, new IntentFilter("UPLOAD_FAILED_DNE"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.uploadFailedUnknownReceiver, new IntentFilter("UPLOAD_FAILED_UNKNOWN"));
        // The receivers are registered before the status check, so an upload that ended before
        // this dialog was created is settled here: no status left means it succeeded, a status
        // above 100 is its failure's message.
        final Integer status = App.bundleUploadStatus.get(this.item.toString());
        // Worked cases: no entry gives the success toast and a dismiss; a value such as 200 is
        // passed to getString as a resource id for the toast, then the dialog is dismissed.
        if (status == null || status > 100) {
            App.makeToast(this.getResources().getString(status == null ? R.string.upload_success : status));
            this.dismiss();
        } else if (status >= 0) {
            this.mProgressBar.setIndeterminate(false);
            this.mProgressBar.setProgress(status);
        }
        return builder.create();
    }
    
    public void onDismiss(final DialogInterface dialogInterface) {
        super.onDismiss(dialogInterface);
    }
    
    public void onDestroyView() {
        // Keeps the retained dialog from being dismissed when the view is recreated
        final Dialog dialog = this.getDialog();
        if (dialog != null && this.getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        // Pairs with the registrations in onCreateDialog, so the set made for a rebuilt dialog
        // replaces the previous one rather than adding to it.
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.uploadProgressReceiver);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.uploadCompleteReceiver);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.uploadFailedNetReceiver);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.uploadFailedPermissionReceiver);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.uploadFailedDNEReceiver);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.uploadFailedUnknownReceiver);
        super.onDestroyView();
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Paired with the activityStopped call in onStop, so the application-state monitor sees
        // when this dialog starts and stops.
        ApplicationStateMonitor.getInstance().activityStarted();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
    
    /**
     * The five terminal receivers share one shape: match the item, toast a message, dismiss. This
     * one uses the generic unknown-error message.
     */
    public class UploadFailedUnknownReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getExtras().getString("item").equals(UploadDialog.this.item.toString())) {
                // Any exception from reading resources or dismissing is dropped, so a broadcast
                // that arrives when the fragment cannot toast or close simply does nothing.
                try {
                    App.makeToast(UploadDialog.this.getResources().getString(R.string.unknown_error_msg));
                    UploadDialog.this.dismiss();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Shows note_upload_dne for an UPLOAD_FAILED_DNE broadcast.
     */
    public class UploadFailedDNEReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getExtras().getString("item").equals(UploadDialog.this.item.toString())) {
                try {
                    App.makeToast(UploadDialog.this.getResources().getString(R.string.note_upload_dne));
                    UploadDialog.this.dismiss();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Shows note_upload_permission for an UPLOAD_FAILED_PERMISSION broadcast.
     */
    public class UploadFailedPermissionReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getExtras().getString("item").equals(UploadDialog.this.item.toString())) {
                try {
                    App.makeToast(UploadDialog.this.getResources().getString(R.string.note_upload_permission));
                    UploadDialog.this.dismiss();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Reuses poor_internet_msg, the same text the shared-link dialog shows for network failures.
     */
    public class UploadFailedNetReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getExtras().getString("item").equals(UploadDialog.this.item.toString())) {
                try {
                    App.makeToast(UploadDialog.this.getResources().getString(R.string.poor_internet_msg));
                    UploadDialog.this.dismiss();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Shows the same success message that onCreateDialog shows for an upload whose status entry is
     * already gone.
     */
    public class UploadCompleteReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getExtras().getString("item").equals(UploadDialog.this.item.toString())) {
                try {
                    App.makeToast(UploadDialog.this.getResources().getString(R.string.upload_success));
                    UploadDialog.this.dismiss();
                }
                catch (Exception ex) {}
            }
        }
    }
    
    /**
     * Does not dismiss and has no try block. The first update switches the bar out of
     * indeterminate mode, and because getInt returns 0 when "progress" is missing, such a
     * broadcast sets the bar to 0.
     */
    public class UploadProgressReceiver extends BroadcastReceiver
    {
        public void onReceive(final Context context, final Intent intent) {
            if (intent.getExtras().getString("item").equals(UploadDialog.this.item.toString())) {
                UploadDialog.this.mProgressBar.setIndeterminate(false);
                UploadDialog.this.mProgressBar.setProgress(intent.getExtras().getInt("progress"));
            }
        }
    }
}
