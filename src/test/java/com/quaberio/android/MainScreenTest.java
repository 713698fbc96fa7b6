/*
 * Exercises the signed-in main screen, NavigationActivity, through its drawer. It covers row
 * navigation and the drawer's lock state, the recently downloaded and shared-by-me lists, logout
 * with its confirmation, the upload offer for a changed download, and the PIN prompt after idling.
 * Each test takes the activity from StandIn.mainScreen() and seeds state through
 * MainScreenRulesTest.download or background jobs. It then acts through clicks and through pause
 * and resume on the ActivityController. Work done in jobs is read only after StandIn.await or
 * StandIn.idle, and launched activities are read from the shadow one getNextStartedActivity call
 * at a time, in launch order.
 */
package com.quaberio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quaberio.android.activity.NavigationActivity;
import com.quaberio.android.activity.PinSubmitActivity;
import com.quaberio.android.activity.PreloginActivity;
import com.quaberio.android.activity.SettingsActivity;
import com.quaberio.android.dialog.UploadRenameDialog;
import com.quaberio.android.fragment.SharedLinkViewDialog;
import com.quaberio.android.job.NetCreateSharedLinkJob;
import com.quaberio.stub.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen as the app reaches it: signed in, started from its launcher, used through the
 * drawer's rows.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {


    /**
     * The row is looked up again after the wait, because the awaited condition only reports that
     * the row exists.
     */
    private static View awaitRow(Activity main, String name) {
        StandIn.await(() -> StandIn.row(main, name) != null);
        return StandIn.row(main, name);
    }

    /**
     * Idling after the click lets work the click posted, such as swapping the content fragment,
     * run before the caller inspects the screen.
     */
    private static void click(Activity main, String drawerRow) {
        StandIn.row(main, drawerRow).performClick();
        StandIn.idle();
    }

    /** Robolectric draws no frames, so the drawer's slide is stepped to its end here. */
    private static boolean settledOpen(DrawerLayout drawer) {
        // A second of looper time lets the slide animation's steps run, and computeScroll then
        // moves the drawer to where that animation ends, so isDrawerOpen reports the settled
        // state.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        drawer.computeScroll();
        StandIn.idle();
        return drawer.isDrawerOpen(Gravity.LEFT);
    }


    private static boolean struck(View row) {
        // Inactive links are drawn with STRIKE_THRU_TEXT_FLAG on the name's paint, so a set bit in
        // the flags means struck.
        return (((TextView) row.findViewById(R.id.name)).getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0;
    }

    @Test
    public void signingInOpensTheMainScreenOnItsDrawer() {
        NavigationActivity main = StandIn.mainScreen().get();
        DrawerLayout drawer = main.mDrawerLayout;
        // The drawer is expected locked open at first, so the first thing shown after signing in
        // is the drawer itself.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_OPEN, drawer.getDrawerLockMode(Gravity.LEFT));
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        ViewGroup items = (ViewGroup) main.findViewById(R.id.drawer_items);
        assertEquals(DisplayUtils.getWelcomeMessage(), StandIn.text(items.getChildAt(0), R.id.welcome));
        assertEquals("Alice Liddell", StandIn.text(items.getChildAt(0), R.id.user_name));
        // Child 0 is the header with the welcome text and the user name. Each later child is
        // expected to show the name of the drawerItems entry at the same index, with separator
        // rows that are not TextViews matching an empty name.
        for (int i = 1; i < items.getChildCount(); i++) {
            View item = items.getChildAt(i);
            assertEquals(App.drawerItems.get(i).name, item instanceof TextView ? ((TextView) item).getText().toString() : "");
        }

        click(main, "Engineering");
        awaitRow(main, "README.md");
        assertTrue(StandIn.row(main, "Engineering").isSelected());
        // Opening a drive selects its row and closes the drawer; the menu button then opens it
        // again.
        assertFalse(settledOpen(drawer));
        main.findViewById(R.id.menu).performClick();
        assertTrue(settledOpen(drawer));

        click(main, "Help & Feedback");
        // Help & Feedback is expected to start a chooser wrapping an ACTION_SEND email addressed
        // to the support address, rather than a mail app directly.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[] {main.getString(R.string.support_email_address)}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        click(main, "Settings");
        assertEquals(SettingsActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        main.findViewById(R.id.menu).performClick();
        // The menu button toggles the drawer, so pressing it while the drawer is open closes it.
        assertFalse(settledOpen(drawer));
    }

    @Test
    public void recentlyDownloadedListsOpensAndRemovesAFile() throws Exception {
        NavigationActivity main = StandIn.mainScreen().get();
        File file = StorageUtils.getLocalFile(MainScreenRulesTest.download("t-plan", "plan.txt", "plan"));
        click(main, "Recently downloaded");
        View row = awaitRow(main, "plan.txt");
        // The file holds "plan", four bytes, which the row shows as "4 B".
        assertEquals("4 B", StandIn.text(row, R.id.size));
        // The space line is expected to be the free and total storage, each formatted by
        // convertBytesToHumanSize.
        assertEquals(main.getString(R.string.free_of_total, DisplayUtils.convertBytesToHumanSize(StorageUtils.getFreeMemory()),
                DisplayUtils.convertBytesToHumanSize(StorageUtils.getTotalMemory())), StandIn.text(main.findViewById(R.id.content_frame), R.id.space));

        row.performClick();
        Intent viewer = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        // The viewer gets a URI under the app's file provider authority rather than a plain file
        // path.
        assertEquals("com.quaberio.fileprovider", viewer.getData().getAuthority());

        row.findViewById(R.id.removeButton).performClick();
        StandIn.await(() -> StandIn.row(main, "plan.txt") == null);
        assertFalse(file.exists());
    }

    @Test
    public void sharedByMeListsLinksAndDisablesOneThroughItsDialog() {
        FileServer server = StandIn.server();
        NavigationActivity main = StandIn.mainScreen().get();
        // The first link expires one day ahead (86400000 ms). The second expired a second ago, so
        // it must be drawn struck.
        long expiresAt = App.getTimeNow() + 86400000L;
        App.getInstance().getActiveJobManager().addJobInBackground(new NetCreateSharedLinkJob("t-plan", expiresAt, 0, ""));
        App.getInstance().getActiveJobManager().addJobInBackground(new NetCreateSharedLinkJob("t-budget", App.getTimeNow() - 1000, 0, ""));
        StandIn.await(() -> server.links().size() == 2);

        click(main, "Shared by me");
        ViewGroup list = (ViewGroup) main.findViewById(R.id.list);
        StandIn.await(() -> list.getChildCount() == 2);
        // The latest expiry comes first.
        View plan = list.getChildAt(0);
        assertEquals("plan.txt", StandIn.text(plan, R.id.name));
        assertFalse(struck(plan));
        assertTrue(struck(list.getChildAt(1)));
        // No download has used the link yet, so the downloads line shows 0.
        assertEquals(main.getString(R.string.downloads_blank, 0), StandIn.text(plan, R.id.downloads));

        plan.performClick();
        SharedLinkViewDialog dialog = (SharedLinkViewDialog) StandIn.shownDialog(main);
        // Tapping the URL copies the base URL plus the server's linkId to the clipboard and toasts
        // the expiry date.
        dialog.getDialog().findViewById(R.id.url).performClick();
        String url = ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        assertEquals(main.getString(R.string.shared_link_base_url) + server.links().get(0).linkId, url);
        assertEquals(main.getString(R.string.note_link_copied, DisplayUtils.convertTimeToDateString(expiresAt)),
                ShadowToast.getTextOfLatestToast());

        dialog.getDialog().findViewById(R.id.disableButton).performClick();
        // Disabling is expected to reach the server's copy of the link and to redraw its row
        // struck.
        StandIn.await(() -> server.links().get(0).disabled && struck(list.getChildAt(0)));
    }

    @Test
    public void logOutAsksFirstAndYesEndsTheSession() throws Exception {
        NavigationActivity main = StandIn.mainScreen().get();
        File file = StorageUtils.getLocalFile(MainScreenRulesTest.download("t-plan", "plan.txt", "plan"));

        click(main, "Logout");
        ((AlertDialog) StandIn.shownDialog(main).getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // Answering no leaves the session and the downloaded file in place.
        StandIn.idle();
        assertFalse(AuthUtils.noSessionAvailable());
        assertTrue(file.exists());

        click(main, "Logout");
        ((AlertDialog) StandIn.shownDialog(main).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Answering yes clears the session, the user, the ROOT metadata and the downloaded files,
        // then finishes the activity and starts PreloginActivity.
        StandIn.idle();
        assertTrue(AuthUtils.noSessionAvailable());
        assertNull(App.user);
        assertNull(StorageUtils.getMetadata("ROOT"));
        assertFalse(file.exists());
        assertTrue(main.isFinishing());
        assertEquals(PreloginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    /** Writes the file as an editor on the device would, after anything the app stamped. */
    private static void edit(File file, String text) throws Exception {
        Thread.sleep(5);
        Files.write(file.toPath(), text.getBytes());
    }

    @Test
    public void aChangedDownloadIsOfferedForUploadOnReturn() throws Exception {
        FileServer server = StandIn.server();
        ActivityController<NavigationActivity> main = StandIn.mainScreen();
        File file = StorageUtils.getLocalFile(MainScreenRulesTest.download("t-plan", "plan.txt", "plan"));

        // Declined: remembered, so the next return offers nothing.
        edit(file, "plan, edited");
        // Pausing and resuming is the return that runs the changed-file check. Cancelling is
        // expected to record the refusal, so the second resume offers no dialog.
        main.pause().resume();
        ((UploadRenameDialog) StandIn.shownDialog(main.get())).getDialog().findViewById(R.id.cancelButton).performClick();
        StandIn.idle();
        main.pause().resume();
        assertNull(StandIn.shownDialog(main.get()));

        // Changed again and uploaded: the server's copy of the same tree gets the new bytes.
        edit(file, "plan, edited again");
        main.pause().resume();
        StandIn.shownDialog(main.get()).getDialog().findViewById(R.id.actionButton).performClick();
        StandIn.await(() -> main.get().getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        // The upload is expected to replace the bytes of the existing t-plan node on the server
        // rather than add a new one.
        assertEquals("plan, edited again", new String(server.node("t-plan").bytes));
        assertNull(StandIn.shownDialog(main.get()));
    }

    @Test
    public void anIdleAppAsksForThePinOnReturn() throws Exception {
        ActivityController<NavigationActivity> main = StandIn.mainScreen();
        // With a PIN set, last activity stamped now and a lock-out of 1 ms, the 5 ms sleep makes
        // the idle time exceed the lock-out, so the resume is expected to start PinSubmitActivity.
        AuthUtils.setPin("1234");
        AuthUtils.updateLastActiveTime();
        AuthUtils.updateLockOutTime(1);
        Thread.sleep(5);
        main.pause().resume();
        assertEquals(PinSubmitActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
