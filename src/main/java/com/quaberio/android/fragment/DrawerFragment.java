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

/**
 * The navigation drawer: one row per App.drawerItems entry, in that order; empty items are
 * separators.
 */
public class DrawerFragment extends Fragment {

    private View rootView;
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
        if (item.type.equals("")) {
            return inflater.inflate(R.layout.drawer_separator, items, false);
        }
        if (item.type.equals("profile")) {
            View row = inflater.inflate(R.layout.drawer_profile, items, false);
            ((TextView) row.findViewById(R.id.welcome)).setText(DisplayUtils.getWelcomeMessage());
            // The user is null when none was stored; the row then shows only the greeting.
            if (item.obj != null) {
                ((TextView) row.findViewById(R.id.user_name)).setText(((User) item.obj).name);
            }
            return row;
        }

        TextView row = (TextView) inflater.inflate(R.layout.drawer_item, items, false);
        row.setText(item.name);
        switch (item.type) {
            case "recentlydownloaded":
                row.setId(R.id.on_device);
                row.setOnClickListener(new DrawerFragment$2(this, rootView));
                break;
            case "sharedbyme":
                row.setId(R.id.shared_links);
                row.setOnClickListener(new DrawerFragment$3(this, rootView));
                break;
            case "drive":
                row.setOnClickListener(new DrawerFragment$1(this, row, (Drive) item.obj));
                break;
            case "feedback":
                row.setOnClickListener(new DrawerFragment$4(this));
                break;
            case "settings":
                row.setOnClickListener(new DrawerFragment$5(this));
                break;
            case "logout":
                row.setOnClickListener(new DrawerFragment$6(this));
                break;
        }
        return row;
    }

    public void unselectAllViews() {
        for (int i = 0; i < items.getChildCount(); i++) {
            items.getChildAt(i).setSelected(false);
            items.getChildAt(i).setBackgroundColor(Color.TRANSPARENT);
        }
    }

    public void selectView(View view) {
        view.setSelected(true);
        view.setBackgroundColor(Color.LTGRAY);
    }
}
