/*
 * Draws the guest invitations cached for one tree in App.treeIdGuestInvitations and queues
 * NetGetGuestInvitationsJob on each resume to refresh them. Broadcasts for loaded invitations, a
 * completed share and failed actions all carry a "treeId" extra, and each receiver ignores any
 * broadcast whose tree differs from this screen's. Invite opens ShareFolderDialog, and each row's
 * revoke button queues NetRevokeGuestInvitationJob. A shared tree triggers a reload, and a load
 * that finishes redraws the rows from the cache. Receivers are active only between onResume and
 * onPause.
 */
package com.quaberio.android.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.R;
import com.quaberio.android.dialog.ShareFolderDialog;
import com.quaberio.android.job.NetGetGuestInvitationsJob;
import com.quaberio.android.job.NetRevokeGuestInvitationJob;
import com.quaberio.android.model.GuestInvitation;

import java.util.List;

/**
 * Lists the guests invited to one tree (extras treeId and name), with a revoke button each and a
 * way to invite another.
 */
public class ManageGuestsActivity extends AppCompatActivity {

    /**
     * The tree id serves as the key into App.treeIdGuestInvitations and as the filter for every
     * broadcast handled here.
     */
    private String treeId;
    private String name;
    /**
     * The container whose rows showInvitations rebuilds from scratch on each redraw.
     */
    private LinearLayout list;

    BroadcastReceiver brInvitationsLoaded = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (treeId.equals(intent.getStringExtra("treeId"))) {
                // The rows are redrawn from App.treeIdGuestInvitations; the intent's own contents
                // are not read.
                showInvitations();
            }
        }
    };

    /**
     * A guest invited from here is listed once the list is loaded again.
     */
    BroadcastReceiver brTreeShared = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (treeId.equals(intent.getStringExtra("treeId"))) {
                App.getInstance().getActiveJobManager().addJobInBackground(new NetGetGuestInvitationsJob(treeId));
            }
        }
    };

    BroadcastReceiver brActionFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // A failure reported for another tree produces no toast here.
            if (!treeId.equals(intent.getStringExtra("treeId"))) {
                return;
            }
            if (App.ACTION_FAILED_NET.equals(intent.getAction())) {
                App.makeToast(getResources().getString(R.string.poor_internet_msg));
            } else if (App.ACTION_FAILED_BUSY.equals(intent.getAction())) {
                App.makeToast(getResources().getString(R.string.server_busy));
            } else if (App.ACTION_FAILED_PERMISSION.equals(intent.getAction())) {
                App.makeToast(getResources().getString(R.string.note_no_permission));
            } else {
                App.makeToast(getResources().getString(R.string.unknown_error_msg));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_guests);
        treeId = getIntent().getStringExtra("treeId");
        name = getIntent().getStringExtra("name");

        ((TextView) findViewById(R.id.title)).setText(getResources().getString(R.string.guests_of_blank, name));
        list = (LinearLayout) findViewById(R.id.list);
        findViewById(R.id.invite).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new ShareFolderDialog(treeId, name).show(getSupportFragmentManager(), "tag");
            }
        });
        // Shows what was loaded before, if anything, until the server answers.
        showInvitations();
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(brInvitationsLoaded, new IntentFilter(App.TREE_INVITATIONS_LOADED));
        LocalBroadcastManager.getInstance(this).registerReceiver(brTreeShared, new IntentFilter(App.TREE_SHARED));
        IntentFilter failed = new IntentFilter(App.ACTION_FAILED_NET);
        failed.addAction(App.ACTION_FAILED_BUSY);
        failed.addAction(App.ACTION_FAILED_PERMISSION);
        failed.addAction(App.ACTION_FAILED_INPUT);
        failed.addAction(App.ACTION_FAILED_UNKNOWN);
        LocalBroadcastManager.getInstance(this).registerReceiver(brActionFailed, failed);
        // The job is queued on every resume, so returning from the invite dialog or from another
        // app fetches a fresh list.
        App.getInstance().getActiveJobManager().addJobInBackground(new NetGetGuestInvitationsJob(treeId));
    }

    @Override
    protected void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brInvitationsLoaded);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brTreeShared);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brActionFailed);
    }

    /**
     * One row per invitation, in the order the job sorted them: the recipient's name, or the
     * email when there is no name.
     */
    private void showInvitations() {
        // Clearing first keeps a redraw from duplicating rows, and it leaves the list empty when
        // no entry is cached for this tree.
        list.removeAllViews();
        List<GuestInvitation> invitations = App.treeIdGuestInvitations.get(treeId);
        if (invitations == null) {
            return;
        }
        // The loop variable is final so the revoke listener can capture the invitation it belongs
        // to.
        for (final GuestInvitation invitation : invitations) {
            View row = getLayoutInflater().inflate(R.layout.guest_item, list, false);
            ((TextView) row.findViewById(R.id.name)).setText(invitation.getRecipientName() == null ? invitation.getRecipientEmail() : invitation.getRecipientName());
            row.findViewById(R.id.revoke).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The job loads the list again once the server has revoked it.
                    App.getInstance().getActiveJobManager().addJobInBackground(new NetRevokeGuestInvitationJob(invitation.getInvitationId(), treeId));
                }
            });
            list.addView(row);
        }
    }
}
