package com.quaberio.android;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaberio.android.activity.PreloginActivity;
import com.quaberio.android.fragment.DrawerFragment;
import com.quaberio.android.fragment.RecentlyDownloadedFragment;
import com.quaberio.android.fragment.SharedByMeFragment;
import com.quaberio.android.fragment.SharedLinkViewDialog;
import com.quaberio.android.job.NetCreateSharedLinkJob;
import com.quaberio.android.network.model.Metadata;
import com.quaberio.stub.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen's drawer, lists and log out, each hosted alone until NavigationActivity joins
 * them.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static AppCompatActivity host(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.content_frame);
        activity.setContentView(frame);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        activity.getSupportFragmentManager().executePendingTransactions();
        return activity;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static boolean struck(View row) {
        return (((TextView) row.findViewById(R.id.name)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    private static View rowNamed(LinearLayout list, String name) {
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text(list.getChildAt(i), R.id.name).equals(name)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + name);
    }

    private static DialogFragment shownDialog(AppCompatActivity activity) {
        activity.getSupportFragmentManager().executePendingTransactions();
        return (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
    }

    @Test
    public void drawerShowsTheUserAndDrivesAndNavigatesToAPickedDrive() {
        StandIn.signedIn();
        AppCompatActivity activity = host(new DrawerFragment());
        LinearLayout items = (LinearLayout) activity.findViewById(R.id.drawer_items);
        assertEquals(App.drawerItems.size(), items.getChildCount());
        assertEquals(DisplayUtils.getWelcomeMessage(), text(items.getChildAt(0), R.id.welcome));
        assertEquals("Alice Liddell", text(items.getChildAt(0), R.id.user_name));
        View downloads = items.getChildAt(2);
        assertEquals(R.id.on_device, downloads.getId());
        assertEquals(R.id.shared_links, items.getChildAt(3).getId());
        assertEquals("Marketing", ((TextView) items.getChildAt(5)).getText().toString());
        View engineering = items.getChildAt(6);
        assertEquals("Engineering", ((TextView) engineering).getText().toString());
        assertEquals("Logout", ((TextView) items.getChildAt(10)).getText().toString());

        final List<Intent> sent = new ArrayList<>();
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, new IntentFilter(App.NAVIGATE_TO));
        downloads.performClick();
        engineering.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(App.MENU_RECENTLY_DOWNLOADED, sent.get(0).getStringExtra("treeId"));
        @SuppressWarnings("unchecked")
        ArrayList<Metadata> mdPath = (ArrayList<Metadata>) sent.get(1).getSerializableExtra("mdPath");
        assertEquals(1, mdPath.size());
        assertEquals("t-engineering", mdPath.get(0).treeId);
        assertTrue(engineering.isSelected());
        assertFalse(downloads.isSelected());
    }

    @Test
    public void recentlyDownloadedListsOpensAndRemovesAFile() throws Exception {
        StandIn.server();
        MainScreenRulesTest.download("t-plan", "plan.txt", "plan");
        File file = StorageUtils.getLocalFile(App.downloadedTrees.get(0));
        AppCompatActivity activity = host(new RecentlyDownloadedFragment());
        final LinearLayout list = (LinearLayout) activity.findViewById(R.id.list);
        StandIn.await(() -> list.getChildCount() == 1);
        View row = list.getChildAt(0);
        assertEquals("plan.txt", text(row, R.id.name));
        assertEquals("4 B", text(row, R.id.size));
        assertEquals(activity.getString(R.string.free_of_total, DisplayUtils.convertBytesToHumanSize(StorageUtils.getFreeMemory()),
                DisplayUtils.convertBytesToHumanSize(StorageUtils.getTotalMemory())), text(activity.findViewById(android.R.id.content), R.id.space));

        row.performClick();
        Intent viewer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals("com.quaberio.fileprovider", viewer.getData().getAuthority());

        row.findViewById(R.id.removeButton).performClick();
        StandIn.await(() -> list.getChildCount() == 0);
        assertFalse(file.exists());
    }

    @Test
    public void sharedByMeListsLinksAndDisablesOneThroughItsDialog() {
        final FileServer server = StandIn.signedIn();
        long expiresAt = App.getTimeNow() + 86400000L;
        App.getInstance().getActiveJobManager().addJobInBackground(new NetCreateSharedLinkJob("t-plan", expiresAt, 0, ""));
        App.getInstance().getActiveJobManager().addJobInBackground(new NetCreateSharedLinkJob("t-budget", App.getTimeNow() - 1000, 0, ""));
        StandIn.await(() -> server.links().size() == 2);

        AppCompatActivity activity = host(new SharedByMeFragment());
        final LinearLayout list = (LinearLayout) activity.findViewById(R.id.list);
        StandIn.await(() -> list.getChildCount() == 2);
        final View plan = rowNamed(list, "plan.txt");
        assertFalse(struck(plan));
        assertTrue(struck(rowNamed(list, "budget.csv")));
        assertEquals(activity.getString(R.string.downloads_blank, 0), text(plan, R.id.downloads));

        plan.performClick();
        SharedLinkViewDialog dialog = (SharedLinkViewDialog) shownDialog(activity);
        dialog.getDialog().findViewById(R.id.url).performClick();
        String url = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(activity.getString(R.string.shared_link_base_url) + server.links().get(0).linkId, url);
        assertEquals(activity.getString(R.string.note_link_copied, DisplayUtils.convertTimeToDateString(expiresAt)),
                ShadowToast.getTextOfLatestToast());

        dialog.getDialog().findViewById(R.id.disableButton).performClick();
        StandIn.await(() -> server.links().get(0).disabled && struck(rowNamed(list, "plan.txt")));
    }

    @Test
    public void logOutAsksFirstAndYesEndsTheSession() throws Exception {
        StandIn.signedIn();
        MainScreenRulesTest.download("t-plan", "plan.txt", "plan");
        File file = StorageUtils.getLocalFile(App.downloadedTrees.get(0));
        AppCompatActivity activity = host(new DrawerFragment());
        LinearLayout items = (LinearLayout) activity.findViewById(R.id.drawer_items);
        View logout = items.getChildAt(items.getChildCount() - 1);

        logout.performClick();
        ((AlertDialog) shownDialog(activity).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AuthUtils.noSessionAvailable());
        assertNotNull(App.user);
        assertTrue(file.exists());

        logout.performClick();
        ((AlertDialog) shownDialog(activity).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(AuthUtils.noSessionAvailable());
        assertNull(App.user);
        assertFalse(file.exists());
        assertTrue(App.downloadedTrees.isEmpty());
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(PreloginActivity.class.getName(), next.getComponent().getClassName());
    }
}
