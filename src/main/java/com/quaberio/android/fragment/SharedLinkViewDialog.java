/*
 * Shows one shared link in a dialog: its URL, path, share date, expiry and password state. The
 * user can copy the URL or disable the link. onCreateDialog fills the inflated layout from the
 * SharedLink passed to the constructor. The disable button queues a background delete job, and
 * showLoading swaps the button for a wait indicator. Three local-broadcast receivers, registered
 * only between onResume and onPause, react to broadcasts whose "treeId" extra matches this
 * dialog's fixed tag. An unshare closes the dialog, while a network or busy failure brings the
 * button back through hideLoading.
 */
package com.quaberio.android.fragment;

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

/**
 * The lint check on fragment constructors is suppressed because one constructor takes the link
 * directly instead of reading it from arguments.
 */
@SuppressLint("ValidFragment")
@Instrumented
public class SharedLinkViewDialog extends DialogFragment implements TraceFieldInterface
{
    /**
     * Set by the instrumentation agent through _nr_setTrace; nothing else in this class reads it.
     */
    public Trace _nr_trace;

    @Override
    public final void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

    private View rootView;
    private SharedLink item;
    /**
     * Fixed tag "sharedlinkview"; each receiver compares a broadcast's "treeId" extra with it, so
     * broadcasts tagged for any other tree are ignored.
     */
    private String treeId;
    /**
     * Built in either constructor and registered only while the fragment is resumed; a network or
     * busy failure restores the disable button, while an unshare closes the dialog.
     */
    BroadcastReceiver brActionFailedNet;
    BroadcastReceiver brActionFailedBusy;
    BroadcastReceiver brTreeUnshared;
    
    /**
     * Builds the same three receivers as the no-arg constructor, then keeps the link whose details
     * onCreateDialog shows.
     */
    public SharedLinkViewDialog(final SharedLink item) {
        this.treeId = "sharedlinkview";
        // An unshare carrying this tag means the link is now disabled, so the dialog toasts that
        // and closes instead of going on to show the old state.
        this.brTreeUnshared = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getStringExtra("treeId").equals(SharedLinkViewDialog.this.treeId)) {
                    App.makeToast(App.getInstance().getResources().getString(R.string.note_link_disabled));
                    SharedLinkViewDialog.this.dismiss();
                }
            }
        };
        // A failed request leaves the link unchanged, so hideLoading puts the disable button back
        // for another try.
        this.brActionFailedNet = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getStringExtra("treeId").equals(SharedLinkViewDialog.this.treeId)) {
                    App.makeToast(App.getInstance().getResources().getString(R.string.poor_internet_msg));
                    SharedLinkViewDialog.this.hideLoading();
                }
            }
        };
        this.brActionFailedBusy = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getStringExtra("treeId").equals(SharedLinkViewDialog.this.treeId)) {
                    App.makeToast(App.getInstance().getResources().getString(R.string.server_busy));
                    SharedLinkViewDialog.this.hideLoading();
                }
            }
        };
        this.item = item;
    }
    
    /**
     * Sets up the tag and the same receivers but leaves item unset.
     */
    public SharedLinkViewDialog() {
        this.treeId = "sharedlinkview";
        this.brTreeUnshared = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getStringExtra("treeId").equals(SharedLinkViewDialog.this.treeId)) {
                    App.makeToast(App.getInstance().getResources().getString(R.string.note_link_disabled));
                    SharedLinkViewDialog.this.dismiss();
                }
            }
        };
        this.brActionFailedNet = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getStringExtra("treeId").equals(SharedLinkViewDialog.this.treeId)) {
                    App.makeToast(App.getInstance().getResources().getString(R.string.poor_internet_msg));
                    SharedLinkViewDialog.this.hideLoading();
                }
            }
        };
        this.brActionFailedBusy = new BroadcastReceiver() {
            public void onReceive(final Context context, final Intent intent) {
                if (intent.getStringExtra("treeId").equals(SharedLinkViewDialog.this.treeId)) {
                    App.makeToast(App.getInstance().getResources().getString(R.string.server_busy));
                    SharedLinkViewDialog.this.hideLoading();
                }
            }
        };
    }
    
    /**
     * Only delegates to the superclass; onDismiss below does the same.
     */
    public void onDestroy() {
        super.onDestroy();
    }
    
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // Retaining the instance keeps item and rootView across configuration changes, since the
        // link lives in a field rather than in saved arguments.
        this.setRetainInstance(true);
        this.setCancelable(true);
        final AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
        // Inflated without a parent because the builder's setView attaches it; rootView is kept so
        // showLoading and hideLoading can reach the button later.
        this.rootView = this.getActivity().getLayoutInflater().inflate(R.layout.shared_link_view_dialog, null);
        builder.setView(this.rootView);
        ((TextView)this.rootView.findViewById(R.id.url)).setText(this.item.getURL());
        // Tapping the link copies it to the clipboard
        this.rootView.findViewById(R.id.url).setOnClickListener(new View.OnClickListener() {
            public void onClick(final View view) {
                final ClipboardManager clipboardManager = (ClipboardManager)SharedLinkViewDialog.this.getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("Shared Link", SharedLinkViewDialog.this.item.getURL()));
                // Example: an expiresAt of 0 gives the no-expiry note, while any positive
                // expiresAt is formatted by DisplayUtils into the note_link_copied message.
                App.makeToast(SharedLinkViewDialog.this.item.getExpiresAt() > 0L ? SharedLinkViewDialog.this.getResources().getString(R.string.note_link_copied, DisplayUtils.convertTimeToDateString(SharedLinkViewDialog.this.item.getExpiresAt())) : SharedLinkViewDialog.this.getResources().getString(R.string.note_link_copied_no_expiry));
            }
        });
        ((TextView)this.rootView.findViewById(R.id.path)).setText(this.item.getPath());
        ((TextView)this.rootView.findViewById(R.id.shared_on)).setText(DisplayUtils.convertTimeToDateString(this.item.getGeneratedAt()));
        // A disabled link shows the disabled label in the expiry slot and no disable button; the
        // password indicators are left as the layout sets them.
        if (this.item.isDisabled()) {
            ((TextView)this.rootView.findViewById(R.id.expires_on)).setText(App.getInstance().getResources().getString(R.string.label_disabled));
            this.rootView.findViewById(R.id.disableButton).setVisibility(View.GONE);
        }
        else {
            // Example: expiresAt 0 shows the "never" label; an expiresAt earlier than
            // App.getTimeNow() shows the formatted date, a space, then the expired note; a later
            // one shows the date alone.
            if (this.item.getExpiresAt() > 0L) {
                final TextView expiresOn = (TextView)this.rootView.findViewById(R.id.expires_on);
                final StringBuilder expiryText = new StringBuilder().append(DisplayUtils.convertTimeToDateString(this.item.getExpiresAt()));
                String expiredNote;
                if (App.getTimeNow() > this.item.getExpiresAt()) {
                    expiredNote = " " + App.getInstance().getResources().getString(R.string.note_expired);
                }
                else {
                    expiredNote = "";
                }
                expiresOn.setText(expiryText.append(expiredNote).toString());
            }
            else {
                ((TextView)this.rootView.findViewById(R.id.expires_on)).setText(App.getInstance().getResources().getString(R.string.label_never));
            }
            // Only a null or empty bcrypt value marks the link unprotected, and exactly one of the
            // two indicators is made visible.
            if (this.item.getBcrypt() == null || this.item.getBcrypt().isEmpty()) {
                this.rootView.findViewById(R.id.password_unprotected).setVisibility(View.VISIBLE);
            }
            else {
                this.rootView.findViewById(R.id.password_protected).setVisibility(View.VISIBLE);
            }
            // An inactive link that is not disabled still shows its expiry and password state but
            // offers no disable button.
            if (this.item.isInactive()) {
                this.rootView.findViewById(R.id.disableButton).setVisibility(View.GONE);
            }
            else {
                this.rootView.findViewById(R.id.disableButton).setOnClickListener(new View.OnClickListener() {
                    public void onClick(final View view) {
                        // The job runs in the background with the link's id. The dialog learns the
                        // outcome only through the broadcasts its receivers listen for, and hiding
                        // the button in showLoading stops a second tap.
                        App.getInstance().getActiveJobManager().addJobInBackground(new NetDeleteSharedLinkJob(SharedLinkViewDialog.this.item.getLinkId()));
                        SharedLinkViewDialog.this.showLoading();
                    }
                });
            }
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
        super.onDestroyView();
    }
    
    public void onResume() {
        super.onResume();
        // Registering here and removing in onPause limits reactions to the time the dialog is
        // resumed; a broadcast sent while it is paused does not reach these receivers.
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.brActionFailedNet, new IntentFilter("ACTION_FAILED_NET"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.brActionFailedBusy, new IntentFilter("ACTION_FAILED_BUSY"));
        LocalBroadcastManager.getInstance(this.getActivity()).registerReceiver(this.brTreeUnshared, new IntentFilter("TREE_UNSHARED"));
    }
    
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.brTreeUnshared);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.brActionFailedNet);
        LocalBroadcastManager.getInstance(this.getActivity()).unregisterReceiver(this.brActionFailedBusy);
    }
    
    /**
     * Called when the disable job is queued, and reversed by hideLoading after a failure
     * broadcast; both use rootView, so they depend on onCreateDialog having run.
     */
    public void showLoading() {
        this.rootView.findViewById(R.id.disableButton).setVisibility(View.GONE);
        this.rootView.findViewById(R.id.pleasewait).setVisibility(View.VISIBLE);
    }
    
    public void hideLoading() {
        this.rootView.findViewById(R.id.disableButton).setVisibility(View.VISIBLE);
        this.rootView.findViewById(R.id.pleasewait).setVisibility(View.GONE);
    }
    
    @Override
    public void onStart() {
        super.onStart();
        // Each onStart is paired with the activityStopped call in onStop, so the application-state
        // monitor sees when this dialog starts and stops.
        ApplicationStateMonitor.getInstance().activityStarted();
    }
    
    @Override
    public void onStop() {
        super.onStop();
        ApplicationStateMonitor.getInstance().activityStopped();
    }
}
