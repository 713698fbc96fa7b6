/*
 * Lists the user's shared links and refreshes them by broadcast. onResume registers one receiver
 * for TREE_UPDATED and one for the four failure actions, then queues NetGetSharedLinksJob. A
 * TREE_UPDATED naming "sharedbyme" makes updateView rebuild the rows from App.sharedLinkList, and
 * a failure naming it shows a toast. onPause unregisters both receivers, so answers that arrive
 * while paused are dropped until the next resume fetches again.
 */
package com.quaberio.android.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.DisplayUtils;
import com.quaberio.android.R;
import com.quaberio.android.job.NetGetSharedLinksJob;
import com.quaberio.android.network.model.SharedLink;

/**
 * Lists the user's shared links, inactive ones struck through; a row opens the link's view
 * dialog. Disabling a link there refetches the list, which redraws this one.
 */
public class SharedByMeFragment extends Fragment {

    /**
     * Both receivers match this against the treeId extra and ignore broadcasts about other lists.
     */
    private String treeId = "sharedbyme";
    private View rootView;
    private LinearLayout list;

    BroadcastReceiver brTreeUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (isAdded() && treeId.equals(intent.getStringExtra("treeId"))) {
                updateView();
            }
        }
    };

    /**
     * Network and busy failures have their own messages; permission and unknown failures both fall
     * through to the unknown-error toast.
     */
    BroadcastReceiver brActionFailed = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            if (isAdded() && treeId.equals(intent.getStringExtra("treeId"))) {
                // isAdded comes first because getResources below needs an attached fragment.
                if (App.ACTION_FAILED_NET.equals(intent.getAction())) {
                    App.makeToast(getResources().getString(R.string.poor_internet_msg));
                } else if (App.ACTION_FAILED_BUSY.equals(intent.getAction())) {
                    App.makeToast(getResources().getString(R.string.server_busy));
                } else {
                    App.makeToast(getResources().getString(R.string.unknown_error_msg));
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_shared_by_me, container, false);
        list = (LinearLayout) rootView.findViewById(R.id.list);
        rootView.findViewById(R.id.menu).setOnClickListener(new MenuListener(this));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brTreeUpdated, new IntentFilter(App.TREE_UPDATED));
        // One filter holds all four failure actions, so a single receiver handles every kind.
        IntentFilter failed = new IntentFilter(App.ACTION_FAILED_NET);
        failed.addAction(App.ACTION_FAILED_BUSY);
        failed.addAction(App.ACTION_FAILED_PERMISSION);
        failed.addAction(App.ACTION_FAILED_UNKNOWN);
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brActionFailed, failed);
        // Queued after the receivers are registered, so its answer is not missed.
        App.getInstance().getActiveJobManager().addJobInBackground(new NetGetSharedLinksJob());
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brTreeUpdated);
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brActionFailed);
    }

    public void updateView() {
        // Cleared before refilling so that repeated updates never duplicate rows.
        list.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        for (final SharedLink link : App.sharedLinkList) {
            View row = inflater.inflate(R.layout.shared_link_item, list, false);
            TextView name = (TextView) row.findViewById(R.id.name);
            // The path runs from the drive down; its last segment is the file's name.
            name.setText(link.getPath().substring(link.getPath().lastIndexOf('/') + 1));
            // Inactive links stay listed, with only the name struck through; below, the expiry
            // line shows never_expires when getExpiresAt is zero or less and a date otherwise.
            if (link.isInactive()) {
                DisplayUtils.strikethroughTextView(name);
            }
            ((TextView) row.findViewById(R.id.shared_on)).setText(getResources().getString(R.string.shared_on_blank,
                    DisplayUtils.convertTimeToDateString(link.getGeneratedAt())));
            ((TextView) row.findViewById(R.id.expires_on)).setText(link.getExpiresAt() > 0
                    ? getResources().getString(R.string.expires_on_blank, DisplayUtils.convertTimeToDateString(link.getExpiresAt()))
                    : getResources().getString(R.string.never_expires));
            ((TextView) row.findViewById(R.id.downloads)).setText(getResources().getString(R.string.downloads_blank,
                    link.getDownloadCount()));
            // link is final, so each row opens the dialog for its own link.
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new SharedLinkViewDialog(link).show(getFragmentManager(), "tag");
                }
            });
            list.addView(row);
        }
    }

    static class MenuListener implements View.OnClickListener
    {
        final SharedByMeFragment fragment;

        MenuListener(final SharedByMeFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(final View view) {
            // Same MENU_TOGGLED broadcast, with no extras, as the downloaded-files list sends.
            final Intent sender = new Intent("MENU_TOGGLED");
            LocalBroadcastManager.getInstance(this.fragment.getActivity()).sendBroadcast(sender);
        }
    }
}
