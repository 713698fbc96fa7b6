/*
 * Shows a shared link's file name, expiry and password status, and offers copy, share and expire
 * actions. onCreateDialog fills the layout from the SharedLink given to the constructor. The
 * expire button queues a background delete job and swaps the options for a loading view. While the
 * dialog is resumed, three local broadcast receivers wait for the outcome. An unshared notice
 * dismisses the dialog, while either failure notice restores the options. The fragment is
 * retained, so the item and view survive configuration changes.
 */
package com.quaberio.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.DisplayUtils;
import com.quaberio.android.R;
import com.quaberio.android.job.NetDeleteSharedLinkJob;
import com.quaberio.android.network.model.SharedLink;
import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;
import com.newrelic.agent.android.tracing.Trace;

/*
Dialog showing a shared link with options to copy, share or expire it.
 */
@SuppressLint("ValidFragment")
@Instrumented
public class SharedLinkDialog extends DialogFragment implements TraceFieldInterface {

    /**
     * Tracing hook field, written only through _nr_setTrace below.
     */
    public Trace _nr_trace;

    @Override
    public final void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

    /**
     * Fixed tag that every receiver compares with the incoming "treeId" extra, so only broadcasts
     * carrying exactly this value affect the dialog.
     */
    private String treeId = "sharedlinkview";
    private View rootView;
    /**
     * Must be set through the item-taking constructor before onCreateDialog runs, because every
     * header field and button action reads it.
     */
    private com.quaberio.android.network.model.SharedLink item;

    /**
     * The unshared notice ends the expire flow: it shows the disabled note and closes the dialog.
     */
    BroadcastReceiver brTreeUnshared = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String incomingItemId = intent.getStringExtra("treeId");
            if(incomingItemId.equals(treeId)){
                App.makeToast(App.getInstance().getResources().getString(R.string.note_link_disabled));
                dismiss();
            }
        }
    };

    BroadcastReceiver brActionFailedNet = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String incomingItemId = intent.getStringExtra("treeId");
            // A network failure hides the spinner and shows the options again, so the user can
            // retry expiring.
            if(incomingItemId.equals(treeId)){
                App.makeToast(App.getInstance().getResources().getString(R.string.poor_internet_msg));
                hideLoading();
            }
        }
    };

    BroadcastReceiver brActionFailedBusy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            String incomingItemId = intent.getStringExtra("treeId");
            if(incomingItemId.equals(treeId)){
                App.makeToast(App.getInstance().getResources().getString(R.string.server_busy));
                hideLoading();
            }
        }
    };

    public SharedLinkDialog() {

    }

    public SharedLinkDialog(com.quaberio.android.network.model.SharedLink item) {
        this.item = item;
    }

    /**
     * Both methods toggle views inside rootView, so they only work after onCreateDialog has
     * inflated it.
     */
    public void showLoading() {
        rootView.findViewById(R.id.options).setVisibility(View.GONE);
        rootView.findViewById(R.id.loading).setVisibility(View.VISIBLE);
    }

    public void hideLoading() {
        rootView.findViewById(R.id.options).setVisibility(View.VISIBLE);
        rootView.findViewById(R.id.loading).setVisibility(View.GONE);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }

    public void onResume(){
        super.onResume();
        // Receivers live only between onResume and onPause, so broadcasts sent while the dialog is
        // paused are not seen here.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brActionFailedNet, new IntentFilter("ACTION_FAILED_NET"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brActionFailedBusy, new IntentFilter("ACTION_FAILED_BUSY"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brTreeUnshared, new IntentFilter("TREE_UNSHARED"));
        // Set here rather than in onCreateDialog because getDialog() returns the built dialog once
        // the fragment is resumed.
        getDialog().setCanceledOnTouchOutside(true);
    }

    public void onPause() {
        super.onPause();
        // Unregisters the same three receiver instances registered in onResume, keeping
        // registrations balanced across pause/resume cycles.
        LocalBroadcastManager.getInstance((getActivity())).unregisterReceiver(brTreeUnshared);
        LocalBroadcastManager.getInstance((getActivity())).unregisterReceiver(brActionFailedNet);
        LocalBroadcastManager.getInstance((getActivity())).unregisterReceiver(brActionFailedBusy);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance keeps item and rootView across activity recreation, which
        // onDestroyView relies on.
        this.setRetainInstance(true);
        this.setCancelable(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        rootView = getActivity().getLayoutInflater().inflate(R.layout.sharedlink_dialog, null);
        // The title uses the text after the last '/' of the item's path. For example,
        // "/docs/a.pdf" gives "a.pdf", and a path with no '/' gives lastIndexOf -1 + 1 = 0, which
        // is the whole path.
        builder.setView(rootView);

        // Handle sharedlink-header
        String filename = item.getPath().substring(item.getPath().lastIndexOf("/") + 1);
        ((TextView) rootView.findViewById(R.id.title)).setText(getResources().getString(R.string.sharedlink_blank, filename));
        if (item.isInactive()) {
            ((TextView) rootView.findViewById(R.id.expiry)).setText(getResources().getString(R.string.sharedlink_inactive));
            // Inactive links get their options hidden and no button listeners, so the dialog is
            // display-only and can only be dismissed.
            rootView.findViewById(R.id.options).setVisibility(View.GONE);
        } else {
            ((TextView) rootView.findViewById(R.id.expiry)).setText(getResources().getString(R.string.sharedlink_time_remaining, DisplayUtils.convertTimeToRelativeDateString(item.getExpiresAt())));
            // The password line is overwritten only when the bcrypt value is null or empty;
            // otherwise the layout's own text stays.
            if (item.getBcrypt() == null || item.getBcrypt().isEmpty()) {
                ((TextView) rootView.findViewById(R.id.password)).setText(getResources().getString(R.string.sharedlink_password_not_required, filename));
            }
            // Handle buttons
            rootView.findViewById(R.id.copyButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    // The copied URL is the base URL resource concatenated with the link id.
                    ClipData clip = ClipData.newPlainText("Shared Link", getResources().getString(R.string.shared_link_base_url)+item.getLinkId());
                    clipboard.setPrimaryClip(clip);

                    long expiresAt = item.getExpiresAt();
                    // A non-positive expiry counts as no expiry. For example, 0 picks the
                    // no-expiry note, while a positive timestamp is formatted into the copied
                    // note.
                    if (expiresAt > 0){
                        App.makeToastLong(getResources().getString(R.string.note_link_copied, DisplayUtils.convertTimeToDateString(expiresAt)));
                    } else {
                        App.makeToastLong(getResources().getString(R.string.note_link_copied_no_expiry));
                    }
                    dismiss();
                }
            });

            rootView.findViewById(R.id.shareButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String shareBody = getResources().getString(R.string.sharedlink_content_no_password, filename, getResources().getString(R.string.shared_link_base_url)+item.getLinkId());;

                    // The password variant replaces the default body only when a non-empty bcrypt
                    // value exists, mirroring the check used for the password label.
                    if (item.getBcrypt() != null && !item.getBcrypt().isEmpty()) {
                        shareBody = getResources().getString(R.string.sharedlink_content_password, filename, getResources().getString(R.string.shared_link_base_url)+item.getLinkId());
                    }

                    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                    sharingIntent.setType("text/plain");
                    sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                    // The chooser is started before dismiss, so the share flow continues after the
                    // dialog closes.
                    startActivity(Intent.createChooser(sharingIntent, getResources().getString(R.string.share_via)));
                    dismiss();
                }
            });

            rootView.findViewById(R.id.expireButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog is not dismissed here. It stays on the loading view until one of
                    // the three broadcasts reports the job's outcome.
                    App.getInstance().getActiveJobManager().addJobInBackground(new NetDeleteSharedLinkJob(item.getLinkId()));
                    showLoading();
                }
            });
        }
        return builder.create();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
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
        // Reports start and stop to the application state monitor as if this were an activity, so
        // onStart and onStop must stay paired.
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
