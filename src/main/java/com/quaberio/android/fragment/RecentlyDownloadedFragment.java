/*
 * Shows the files kept on the device and refreshes them by broadcast. Each onResume registers
 * brTreeUpdated and queues LocalGetDownloadedJob. When a TREE_UPDATED broadcast names this list's
 * treeId, updateView rebuilds every row from App.downloadedTrees and rewrites the storage line.
 * onPause unregisters the receiver, so changes made while paused show up through the next resume's
 * job. The menu button only sends MENU_TOGGLED.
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
import com.quaberio.android.StorageUtils;
import com.quaberio.android.job.LocalGetDownloadedJob;
import com.quaberio.android.network.model.Metadata;

/**
 * Lists the files downloaded to this device, newest first, with the free and total space; a
 * row opens its file and its remove button deletes the local copy.
 */
public class RecentlyDownloadedFragment extends Fragment {

    /**
     * Matched against the treeId extra of TREE_UPDATED, which other lists also receive.
     */
    private String treeId = "recentlydownloaded";
    private View rootView;
    private LinearLayout list;

    BroadcastReceiver brTreeUpdated = new BroadcastReceiver() {
        @Override
        public void onReceive(Context ctxt, Intent intent) {
            // isAdded skips updates that arrive while the fragment has no activity, since
            // updateView needs its resources and layout inflater.
            if (isAdded() && treeId.equals(intent.getStringExtra("treeId"))) {
                updateView();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_recently_downloaded, container, false);
        list = (LinearLayout) rootView.findViewById(R.id.list);
        rootView.findViewById(R.id.menu).setOnClickListener(new MenuListener(this));
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(brTreeUpdated, new IntentFilter(App.TREE_UPDATED));
        // Queued after the receiver is registered, so its TREE_UPDATED is not missed.
        App.getInstance().getActiveJobManager().addJobInBackground(new LocalGetDownloadedJob());
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so the receiver is held only while the fragment
        // is resumed.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(brTreeUpdated);
    }

    public void updateView() {
        ((TextView) rootView.findViewById(R.id.space)).setText(getResources().getString(R.string.free_of_total,
                DisplayUtils.convertBytesToHumanSize(StorageUtils.getFreeMemory()),
                DisplayUtils.convertBytesToHumanSize(StorageUtils.getTotalMemory())));

        // The list is rebuilt from scratch each time, so rows never duplicate and removed files
        // drop out.
        list.removeAllViews();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // md is final so that each row's two listeners capture their own entry.
        for (final Metadata md : App.downloadedTrees) {
            View row = inflater.inflate(R.layout.downloaded_item, list, false);
            ((TextView) row.findViewById(R.id.name)).setText(md.name);
            ((TextView) row.findViewById(R.id.path)).setText(md.parentPath);
            ((TextView) row.findViewById(R.id.size)).setText(DisplayUtils.convertBytesToHumanSize(md.size));
            ((TextView) row.findViewById(R.id.downloaded_on)).setText(getResources().getString(R.string.downloaded_on_blank,
                    DisplayUtils.convertTimeToDateString(md.downloadTime)));
            row.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opening is left to App, given the file's metadata and the current activity.
                    App.openFile(md, getActivity());
                }
            });
            // removeLocalFile sends TREE_UPDATED for this list, which redraws it without the row.
            row.findViewById(R.id.removeButton).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    StorageUtils.removeLocalFile(md.treeId);
                }
            });
            list.addView(row);
        }
    }

    static class MenuListener implements View.OnClickListener {
        final RecentlyDownloadedFragment fragment;

        MenuListener(RecentlyDownloadedFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            // MENU_TOGGLED carries no extras; its receiver is elsewhere.
            Intent intent = new Intent("MENU_TOGGLED");
            LocalBroadcastManager.getInstance(this.fragment.getActivity()).sendBroadcast(intent);
        }
    }
}
