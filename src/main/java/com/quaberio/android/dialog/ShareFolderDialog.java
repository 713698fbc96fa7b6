/*
 * Shows a non-cancelable dialog that invites a guest by email to a folder. The action button
 * checks the address with DisplayUtils.isValidEmail. A valid address queues a NetInviteGuestJob
 * for item.treeId and switches to the progress panel; an invalid one puts an error on the email
 * field. As in the file-sharing dialog, local broadcast receivers are active between onResume and
 * onPause. They handle only intents whose treeId extra equals item.treeId, show a toast for sent,
 * already-invited or failed outcomes, and dismiss. The generating flag is saved and restored so a
 * recreated dialog keeps showing progress.
 */
package com.quaberio.android.dialog;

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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.DisplayUtils;
import com.quaberio.android.R;
import com.quaberio.android.job.NetInviteGuestJob;
import com.quaberio.android.network.model.Metadata;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
@SuppressLint("ValidFragment")
public class ShareFolderDialog extends DialogFragment {
    /**
     * Set by either argument constructor and read by onCreateDialog and every receiver. Retaining
     * the instance keeps it across configuration changes, because it is not written to the saved
     * state.
     */
    private Metadata item;
    private View rootView;

    /**
     * True after a valid invite is queued. It is stored under "generating" and read back in
     * onCreateDialog.
     */
    private boolean generating = false;

    public ShareFolderDialog(Metadata item) {
        this.item = item;
    }

    /**
     * Builds a Metadata holding only the tree id and name. Those are the only fields this dialog
     * reads: the name for the title, the id for the job and the receiver checks.
     */
    public ShareFolderDialog(String treeId, String treeName) {
        item = new Metadata();
        item.treeId = treeId;
        item.name = treeName;
    }

    public ShareFolderDialog() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Keeps this instance, and therefore item, alive when the activity is recreated.
        setRetainInstance(true);
        // Only the cancel buttons and the receivers can close the dialog.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // Kept in a field because the listeners and showGenerating find views through it later.
        rootView = inflater.inflate(R.layout.share_folder_dialog, null);
        builder.setView(rootView);

        ((TextView)rootView.findViewById(R.id.title)).setText(getResources().getString(R.string.invite_guest_to_blank, item.name));

        // Restores the progress panel if a request was pending when state was saved. The key must
        // match onSaveInstanceState.
        if (savedInstanceState != null && savedInstanceState.getBoolean("generating")) {
            showGenerating();
        }

        rootView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        rootView.findViewById(R.id.cancelGeneratingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        rootView.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address is passed to the validator exactly as typed, without trimming.
                String guestEmail = ((EditText)rootView.findViewById(R.id.guest_email)).getText().toString();

                // An invalid address leaves generating false and the form visible, so the user can
                // correct it and tap again.
                if(DisplayUtils.isValidEmail(guestEmail)) {
                    App.getInstance().getActiveJobManager().addJobInBackground(new NetInviteGuestJob(item.treeId, guestEmail));
                    // After queuing, the dialog waits for a matching broadcast or a cancel click.
                    // Cancelling does not withdraw the queued job.
                    showGenerating();
                } else {
                   ((EditText)rootView.findViewById(R.id.guest_email)).setError(getResources().getString(R.string.invite_guest_email_invalid));
                }
            }
        });


        return builder.create();
    }

    /**
     * Needs rootView, which is set in onCreateDialog before any caller can reach this method. The
     * flag is set so the next save records it.
     */
    public void showGenerating() {
        generating = true;
        rootView.findViewById(R.id.options).setVisibility(View.GONE);
        rootView.findViewById(R.id.generating).setVisibility(View.VISIBLE);
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Workaround for a known bug with empty saved state
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");

        // Save current state variables
        outState.putBoolean("generating", generating);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // The dialog is kept open while the retained fragment's view is destroyed and rebuilt.
        Dialog dialog = getDialog();
        // Keep a retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Unlike the file dialog, this registers no input-failure receiver but adds one for an
        // already-shared tree. Each action here has a matching unregister in onPause.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brActionFailedNet, new IntentFilter("ACTION_FAILED_NET"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brActionFailedBusy, new IntentFilter("ACTION_FAILED_BUSY"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brActionFailedPermission, new IntentFilter("ACTION_FAILED_PERMISSION"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brActionFailedUnknown, new IntentFilter("ACTION_FAILED_UNKNOWN"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brFeatureNotSupported, new IntentFilter("FEATURE_NOT_SUPPORTED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brTreeNotFound, new IntentFilter("TREE_NOT_FOUND"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brTreeShared, new IntentFilter("TREE_SHARED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brTreeAlreadyShared, new IntentFilter("TREE_ALREADY_SHARED"));
    }

    @Override
    public void onPause() {
        super.onPause();

        // All eight receivers from onResume are removed, so broadcasts that arrive while paused
        // never reach this dialog.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brTreeShared);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brTreeAlreadyShared);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brActionFailedNet);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brActionFailedBusy);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brActionFailedPermission);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brActionFailedUnknown);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brFeatureNotSupported);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brTreeNotFound);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Notify the New Relic agent that the app is running
        ApplicationStateMonitor.getInstance().activityStarted();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Notify the New Relic agent that the app is stopping
        ApplicationStateMonitor.getInstance().activityStopped();
    }


    /**
     * Success: the invitation was sent. Intents for other tree ids are ignored and the dialog
     * stays open.
     */
    BroadcastReceiver brTreeShared = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, final Intent intent) {
            if (intent.getStringExtra("treeId").equals(item.treeId)) {
                App.makeToastLong(getResources().getString(R.string.invite_guest_sent));

                dismiss();
            }
        }
    };

    /**
     * The guest had already been invited. This is treated as an end state, with its own long toast
     * before dismissing.
     */
    BroadcastReceiver brTreeAlreadyShared = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, final Intent intent) {
            if (intent.getStringExtra("treeId").equals(item.treeId)) {
                App.makeToastLong(getResources().getString(R.string.invite_guest_already_invited));

                dismiss();
            }
        }
    };

    /**
     * Calls equals on the "treeId" extra, as every receiver here does, so senders must include it.
     * The message reports that the user may not invite guests.
     */
    BroadcastReceiver brActionFailedPermission = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (intent.getStringExtra("treeId").equals(item.treeId)) {
                App.makeToast(App.getInstance().getResources().getString(R.string.invite_guest_no_permission));
                dismiss();
            }
        }
    };

    /**
     * Network failure for this tree ends the request with the poor-connection toast.
     */
    BroadcastReceiver brActionFailedNet = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (intent.getStringExtra("treeId").equals(item.treeId)) {
                App.makeToast(App.getInstance().getResources().getString(R.string.poor_internet_msg));
                dismiss();
            }
        }
    };

    /**
     * The server reported that guest invitations are not supported for this item.
     */
    BroadcastReceiver brFeatureNotSupported = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (intent.getStringExtra("treeId").equals(item.treeId)) {
                App.makeToast(App.getInstance().getResources().getString(R.string.note_feature_not_supported));
                dismiss();
            }
        }
    };

    /**
     * A busy server ends the request with the server_busy toast.
     */
    BroadcastReceiver brActionFailedBusy = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (intent.getStringExtra("treeId").equals(item.treeId)) {
                App.makeToast(App.getInstance().getResources().getString(R.string.server_busy));
                dismiss();
            }
        }
    };
    /**
     * Fallback for any failure that is not covered by another action.
     */
    BroadcastReceiver brActionFailedUnknown = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (intent.getStringExtra("treeId").equals(item.treeId)) {
                App.makeToast(App.getInstance().getResources().getString(R.string.unknown_error_msg));
                dismiss();
            }
        }
    };

    /**
     * The tree no longer exists where it was, so the moved-on-share toast is shown.
     */
    BroadcastReceiver brTreeNotFound = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (intent.getStringExtra("treeId").equals(item.treeId)) {
                App.makeToast(App.getInstance().getResources().getString(R.string.note_file_moved_on_share));
                dismiss();
            }
        }
    };

}
