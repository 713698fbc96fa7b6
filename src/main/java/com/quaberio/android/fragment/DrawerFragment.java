/*
 * Builds the navigation drawer's rows and handles taps on them. onCreateView inflates the layout
 * and asks App to build its panel. It then appends one row per App.drawerItems entry through
 * buildRow, which picks a layout and a click listener from the item's type string. Tapping a
 * drive, on-device or shared-links row clears every row's highlight, highlights that row and sends
 * a local NAVIGATE_TO broadcast; help, settings and log-out leave the highlight alone. The
 * listeners keep the fragment so they can reach its activity and rootView, which onCreateView sets
 * before any row can be tapped.
 */
package com.quaberio.android.fragment;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaberio.android.App;
import com.quaberio.android.DisplayUtils;
import com.quaberio.android.R;
import com.quaberio.android.model.PaneItem;
import com.quaberio.android.network.model.Drive;
import com.quaberio.android.network.model.User;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import com.quaberio.android.network.model.Metadata;
import java.util.ArrayList;
import com.quaberio.android.dialog.LogOutDialog;

/**
 * The navigation drawer: one row per App.drawerItems entry, in that order; empty items are
 * separators.
 */
public class DrawerFragment extends Fragment {

    /**
     * Kept so the on-device and shared-links listeners can find their rows by ID after building.
     */
    private View rootView;
    /**
     * Holds every row, separators and the profile header included; unselectAllViews walks all of
     * its children.
     */
    private LinearLayout items;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_drawer, container, false);
        items = (LinearLayout) rootView.findViewById(R.id.drawer_items);

        App.buildPanel();
        for (PaneItem item : App.drawerItems) {
            items.addView(buildRow(inflater, item));
        }
        return rootView;
    }

    private View buildRow(LayoutInflater inflater, PaneItem item) {
        // The type is compared with equals on the item, so every PaneItem needs a non-null type;
        // "" gives a bare separator with no text or listener.
        if (item.type.equals("")) {
            return inflater.inflate(R.layout.drawer_separator, items, false);
        }
        // The profile header gets no click listener.
        if (item.type.equals("profile")) {
            View row = inflater.inflate(R.layout.drawer_profile, items, false);
            ((TextView) row.findViewById(R.id.welcome)).setText(DisplayUtils.getWelcomeMessage());
            // The user is null when none was stored; the row then shows only the greeting.
            if (item.obj != null) {
                ((TextView) row.findViewById(R.id.user_name)).setText(((User) item.obj).name);
            }
            return row;
        }

        // Every other type shares one TextView layout labelled with item.name; a type not matched
        // below gives a row that does nothing when tapped.
        TextView row = (TextView) inflater.inflate(R.layout.drawer_item, items, false);
        row.setText(item.name);
        switch (item.type) {
            case "recentlydownloaded":
                // Fixed IDs let OnDeviceListener and SharedLinksListener find their rows through
                // rootView; drive rows get no ID, so DriveListener keeps its row directly.
                row.setId(R.id.on_device);
                row.setOnClickListener(new OnDeviceListener(this, rootView));
                break;
            case "sharedbyme":
                row.setId(R.id.shared_links);
                row.setOnClickListener(new SharedLinksListener(this, rootView));
                break;
            case "drive":
                // item.obj is cast to Drive, so a "drive" item must carry a Drive.
                row.setOnClickListener(new DriveListener(this, row, (Drive) item.obj));
                break;
            case "feedback":
                row.setOnClickListener(new HelpFeedbackListener(this));
                break;
            case "settings":
                row.setOnClickListener(new SettingsListener(this));
                break;
            case "logout":
                row.setOnClickListener(new LogOutListener(this));
                break;
        }
        return row;
    }

    /**
     * Clears selection on every child and gives each a transparent background, so it runs before
     * selectView to leave exactly one highlighted row.
     */
    public void unselectAllViews() {
        for (int i = 0; i < items.getChildCount(); i++) {
            items.getChildAt(i).setSelected(false);
            items.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    /**
     * The light gray background is the visible highlight; unselectAllViews is what removes it.
     */
    public void selectView(View view) {
        view.setSelected(true);
        view.setBackgroundColor(Color.LTGRAY);
    }

    static class DriveListener implements View.OnClickListener {
        final DrawerFragment fragment;
        final Drive drive;
        final View driveView;

        DriveListener(DrawerFragment fragment, View driveView, Drive drive) {
            this.fragment = fragment;
            this.driveView = driveView;
            this.drive = drive;
        }

        public void onClick(View view) {
            this.fragment.unselectAllViews();
            this.fragment.selectView(this.driveView);
            Intent intent = new Intent("NAVIGATE_TO");
            ArrayList<Metadata> arrayList = new ArrayList<>();
            // The path is a one-element list: a Metadata for the drive built from its tree ID, a
            // null second argument, its ID and its name.
            arrayList.add(new Metadata(this.drive.getTreeId(), null, this.drive.getId(), this.drive.name));
            // Unlike the menu listeners, this broadcast carries an mdPath list instead of a treeId
            // extra.
            intent.putExtra("mdPath", arrayList);
            LocalBroadcastManager.getInstance(this.fragment.getActivity()).sendBroadcast(intent);
        }
    }

    static class OnDeviceListener implements View.OnClickListener {
        final DrawerFragment fragment;
        final View rootView;

        OnDeviceListener(DrawerFragment fragment, View rootView) {
            this.fragment = fragment;
            this.rootView = rootView;
        }

        public void onClick(View view) {
            this.fragment.unselectAllViews();
            // The row is found again by the ID buildRow gave it, not taken from the click
            // argument.
            this.fragment.selectView(this.rootView.findViewById(R.id.on_device));
            Intent intent = new Intent("NAVIGATE_TO");
            // The treeId extra names a menu screen rather than a real tree.
            intent.putExtra("treeId", "MENU_RECENTLY_DOWNLOADED");
            LocalBroadcastManager.getInstance(this.fragment.getActivity()).sendBroadcast(intent);
        }
    }

    static class SharedLinksListener implements View.OnClickListener {
        final DrawerFragment fragment;
        final View rootView;

        SharedLinksListener(DrawerFragment fragment, View rootView) {
            this.fragment = fragment;
            this.rootView = rootView;
        }

        public void onClick(View view) {
            this.fragment.unselectAllViews();
            this.fragment.selectView(this.rootView.findViewById(R.id.shared_links));
            Intent intent = new Intent("NAVIGATE_TO");
            intent.putExtra("treeId", "MENU_SHARED_LINKS");
            LocalBroadcastManager.getInstance(this.fragment.getActivity()).sendBroadcast(intent);
        }
    }

    static class HelpFeedbackListener implements View.OnClickListener {
        final DrawerFragment fragment;

        HelpFeedbackListener(DrawerFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            // Help and feedback navigates without changing the drawer's highlight.
            Intent intent = new Intent("NAVIGATE_TO");
            intent.putExtra("treeId", "MENU_HELP_FEEDBACK");
            LocalBroadcastManager.getInstance(this.fragment.getActivity()).sendBroadcast(intent);
        }
    }

    static class SettingsListener implements View.OnClickListener {
        final DrawerFragment fragment;

        SettingsListener(DrawerFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            Intent intent = new Intent("NAVIGATE_TO");
            intent.putExtra("treeId", "MENU_SETTINGS");
            LocalBroadcastManager.getInstance(this.fragment.getActivity()).sendBroadcast(intent);
        }
    }

    static class LogOutListener implements View.OnClickListener {
        final DrawerFragment fragment;

        LogOutListener(DrawerFragment fragment) {
            this.fragment = fragment;
        }

        public void onClick(View view) {
            // Log-out only shows LogOutDialog on the fragment's manager; no broadcast is sent
            // here.
            new LogOutDialog().show(this.fragment.getFragmentManager(), "tag");
        }
    }
}
