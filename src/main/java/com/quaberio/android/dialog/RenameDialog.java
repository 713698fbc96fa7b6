package com.quaberio.android.dialog;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.FileUtils;
import com.quaberio.android.R;
import com.quaberio.android.job.NetRenameJob;
import com.quaberio.android.network.model.Metadata;

/**
 * Dialog that asks for a new name for one tree and queues the rename; an invalid name keeps it
 * open with an inline error.
 */
@SuppressLint("ValidFragment")
public class RenameDialog extends DialogFragment {
    private Metadata item;
    /**
     * Kept for the dialog's life; the button listeners were bound to the views inside it.
     */
    private View rootView;

    /**
     * Empty constructor for framework re-creation; the retained instance keeps item.
     */
    public RenameDialog() {
    }

    public RenameDialog(Metadata item) {
        this.item = item;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Retaining the instance preserves item, which is never saved to the bundle.
        setRetainInstance(true);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The layout brings its own buttons in place of AlertDialog's. They close the dialog only
        // by calling dismiss().
        rootView = getActivity().getLayoutInflater().inflate(R.layout.rename_dialog, null);
        builder.setView(rootView);

        ((TextView) rootView.findViewById(R.id.title)).setText(getResources().getString(R.string.rename_blank, item.name));
        final EditText name = (EditText) rootView.findViewById(R.id.name);
        name.setText(item.name);
        // The old name starts fully selected, so typing replaces it at once.
        name.selectAll();

        rootView.findViewById(R.id.cancelButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // This is not an AlertDialog button, so nothing closes the dialog unless dismiss() runs.
        // That lets an invalid name stay on screen with its error.
        rootView.findViewById(R.id.actionButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newName = name.getText().toString();
                if (FileUtils.isValidFilename(newName)) {
                    // The job reports to the parent, whose listing shows the new name.
                    App.getInstance().getActiveJobManager().addJobInBackground(new NetRenameJob(item.treeId, newName, item.parentTreeId));
                    dismiss();
                } else {
                    // Nothing is queued; the user can correct the name and tap again.
                    name.setError(getResources().getString(R.string.invalid_name));
                }
            }
        });

        return builder.create();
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
