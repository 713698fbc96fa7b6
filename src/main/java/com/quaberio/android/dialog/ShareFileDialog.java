/*
 * Shows a non-cancelable dialog that creates a shared link for one item, with an optional
 * password. The action button queues a NetCreateSharedLinkJob for item.treeId and switches the
 * layout from the options panel to the progress panel through showGenerating. The outcome arrives
 * as local broadcasts. Receivers registered in onResume and removed in onPause act only when the
 * intent's treeId extra equals item.treeId. Each then shows the link or a toast and dismisses the
 * dialog. The generating flag goes through onSaveInstanceState and onCreateDialog, so a recreated
 * dialog keeps showing progress.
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
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.DisplayUtils;
import com.quaberio.android.R;
import com.quaberio.android.job.NetCreateSharedLinkJob;
import com.quaberio.android.network.model.Metadata;
import com.quaberio.android.network.model.SharedLink;
import com.google.gson.Gson;
import com.newrelic.agent.android.background.ApplicationStateMonitor;
import com.newrelic.agent.android.instrumentation.Instrumented;

@Instrumented
@SuppressLint("ValidFragment")
public class ShareFileDialog extends DialogFragment {
    /**
     * Only the Metadata constructor sets this field, and onCreateDialog and every receiver read
     * it. The no-argument constructor leaves it unset, and setRetainInstance keeps this same
     * instance, with its item, across configuration changes.
     */
    private Metadata item;
    private View rootView;

    /**
     * Becomes true once a request has been queued. It is saved under the "generating" key so a
     * rebuilt dialog shows the progress panel instead of the form.
     */
    private boolean generating = false;

    public ShareFileDialog(Metadata item) {
        this.item = item;
    }

    public ShareFileDialog() {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The item is not written to the saved state, so the fragment instance is retained to keep
        // it alive when the activity is recreated.
        setRetainInstance(true);
        // Back presses and outside touches cannot close the dialog. Only the two cancel buttons
        // and the result receivers call dismiss.
        setCancelable(false);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The inflated view is kept in a field because the click listeners and showGenerating look
        // up child views after this method returns.
        rootView = inflater.inflate(R.layout.share_file_dialog, null);
        builder.setView(rootView);

        ((TextView)rootView.findViewById(R.id.title)).setText(getResources().getString(R.string.share_blank, item.name));

        // The key read here must match the one written in onSaveInstanceState. Without this check,
        // a rotation during a request would show the empty form again.
        if (savedInstanceState != null && savedInstanceState.getBoolean("generating")) {
            showGenerating();
        }

        rootView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // The progress panel has its own cancel button. Dismissing only closes the dialog; the job
        // already queued is left running.
        rootView.findViewById(R.id.cancelGeneratingButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        rootView.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = ((EditText)rootView.findViewById(R.id.password)).getText().toString();
                // An empty password field yields an empty string, which is sent as the password.
                // The two zero arguments are passed through unchanged.
                App.getInstance().getActiveJobManager().addJobInBackground(new NetCreateSharedLinkJob(item.treeId, 0, 0, (password== null)?"":password));
                // The dialog now waits for one of the registered broadcasts carrying this treeId,
                // or for a cancel click.
                showGenerating();
            }
        });


        return builder.create();
    }

    /**
     * Needs rootView to be inflated already, which holds because it is only called from
     * onCreateDialog and its listeners. Setting the flag first means a save that follows will
     * record the progress state.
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
        // A retained fragment outlives its view. Clearing the dismiss message stops the dialog
        // from closing itself when the view is torn down during a configuration change.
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

        // Receivers are registered only while the dialog is resumed. A result broadcast sent while
        // it is paused is not delivered here, and the progress panel stays until the user cancels.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brActionFailedNet, new IntentFilter("ACTION_FAILED_NET"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brActionFailedInput, new IntentFilter("ACTION_FAILED_INPUT"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brActionFailedBusy, new IntentFilter("ACTION_FAILED_BUSY"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brActionFailedPermission, new IntentFilter("ACTION_FAILED_PERMISSION"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brActionFailedUnknown, new IntentFilter("ACTION_FAILED_UNKNOWN"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brFeatureNotSupported, new IntentFilter("FEATURE_NOT_SUPPORTED"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brTreeNotFound, new IntentFilter("TREE_NOT_FOUND"));
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brTreeShared, new IntentFilter("TREE_SHARED"));
}

    @Override
    public void onPause() {
        super.onPause();

        // Every receiver registered in onResume is removed here, so none stays attached to an
        // activity that is going away.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brTreeShared);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brActionFailedNet);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brActionFailedInput);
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
     * Handles success. It first tries to parse the "sl" extra as a SharedLink JSON string and open
     * SharedLinkDialog with it.
     */
    BroadcastReceiver brTreeShared = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, final Intent intent) {
            if (intent.getStringExtra("treeId").equals(item.treeId)) {
                try {
                    Gson gson = new Gson();
                    final SharedLink sharedLink = gson.fromJson(intent.getStringExtra("sl"),SharedLink.class);
                    new SharedLinkDialog(sharedLink).show(getFragmentManager(), "tag");
                } catch (Exception e) {
                    ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                    ClipData clip = ClipData.newPlainText("Shared Link", getResources().getString(R.string.shared_link_base_url)+intent.getStringExtra("linkId"));
                    clipboard.setPrimaryClip(clip);
                    // A missing "expiresAt" extra reads as 0. For example, 0 picks the no-expiry
                    // toast, while any positive value is turned into a date by DisplayUtils and
                    // shown in the link-copied toast.
                    long expiresAt = intent.getLongExtra("expiresAt",0);
                    if (expiresAt > 0)
                        App.makeToastLong(getResources().getString(R.string.note_link_copied, DisplayUtils.convertTimeToDateString(expiresAt)));
                    else
                        App.makeToastLong(getResources().getString(R.string.note_link_copied_no_expiry));
                }

                // Reached on both the dialog path and the clipboard path. Intents for other tree
                // ids fall through and leave the dialog open.
                dismiss();
            }
        }
    };

    /**
     * Like every receiver here, it calls equals on the intent's "treeId" extra, so each broadcast
     * must carry that extra. This one reports that the user may not share the item.
     */
    BroadcastReceiver brActionFailedPermission = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (intent.getStringExtra("treeId").equals(item.treeId)) {
                App.makeToast(App.getInstance().getResources().getString(R.string.note_no_permission_share));
                dismiss();
            }
        }
    };

    /**
     * A network failure for this tree ends the request with the poor-connection toast.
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
     * The server reported that sharing is not supported for this item.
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
     * Registered only in this dialog: an input failure is reported as password protection being
     * required.
     */
    BroadcastReceiver brActionFailedInput = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (intent.getStringExtra("treeId").equals(item.treeId)) {
                App.makeToast(App.getInstance().getResources().getString(R.string.note_password_protection_required));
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
     * Any failure not covered by the other actions falls back to the generic error toast.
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
     * The tree was not found, so the toast says the file was moved while being shared.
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
