/*
 * Builds a confirm dialog for deleting one tree. On the delete button, a NetDeleteJob with the
 * item's tree id and its parent's tree id goes to the app's active job manager. The fragment is
 * retained, so the same instance keeps its item when the activity is re-created. onDestroyView
 * keeps the shown alert from being closed by that re-creation.
 */
package com.quaberio.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.quaberio.android.App;
import com.quaberio.android.R;
import com.quaberio.android.job.NetDeleteJob;
import com.quaberio.android.network.model.Metadata;

/**
 * Asks to confirm deleting one tree; only the delete button queues the job.
 */
@SuppressLint("ValidFragment")
public class DeleteDialog extends DialogFragment {
    /**
     * Must be set before onCreateDialog runs, which reads its name and both tree ids; only the
     * one-argument constructor sets it.
     */
    private Metadata item;

    /**
     * Empty constructor for framework re-creation; the retained instance keeps item.
     */
    public DeleteDialog() {
    }

    public DeleteDialog(Metadata item) {
        this.item = item;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // No arguments bundle carries item, so retaining the instance is what keeps it across
        // re-creation.
        setRetainInstance(true);
        return new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.delete))
                .setMessage(getResources().getString(R.string.delete_blank, item.name))
                .setPositiveButton(getResources().getString(R.string.delete), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs in the background; the alert closes on the click without waiting
                        // for the job.
                        App.getInstance().getActiveJobManager().addJobInBackground(new NetDeleteJob(item.treeId, item.parentTreeId));
                    }
                })
                .setNegativeButton(getResources().getString(R.string.cancel), null)
                .create();
    }

    @Override
    public void onDestroyView() {
        Dialog dialog = getDialog();
        // Keep the retained dialog from being dismissed when its view is destroyed
        if ((dialog != null) && getRetainInstance()) {
            dialog.setDismissMessage(null);
        }
        super.onDestroyView();
    }
}
