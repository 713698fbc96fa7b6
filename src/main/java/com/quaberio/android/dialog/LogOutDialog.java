/*
 * Builds a plain confirm alert for logging out, with no state of its own, so the framework can
 * re-create it freely. Yes calls App.terminate(false); no has a null listener and just closes the
 * alert.
 */
package com.quaberio.android.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.quaberio.android.App;
import com.quaberio.android.R;

/**
 * Asks the user to confirm log out; only yes ends the session.
 */
public class LogOutDialog extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(R.string.log_out)
                .setMessage(R.string.are_you_sure_logout)
                .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        App.terminate(false);
                    }
                })
                .setNegativeButton(R.string.no, null);
        return builder.create();
    }
}
