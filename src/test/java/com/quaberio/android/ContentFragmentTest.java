/*
 * Drives the app's screens under Robolectric against a local FileServer: drawer browsing, opening
 * and downloading files, the location sheet's rename, delete, invite and refresh, guest
 * management, a refused write and a pick for another app. Most steps click a view, then wait with
 * StandIn.await until a row, title, toast or server change appears, since the work runs in queued
 * jobs. Two tests hold the server's monitor to keep a request pending while the screen is turned
 * or a download is cancelled. Helpers find rows, the shown dialog fragment and the bytes handed to
 * a viewer through the FileProvider.
 */
package com.quaberio.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.quaberio.android.activity.GetContentActivity;
import com.quaberio.android.activity.NavigationActivity;
import com.quaberio.android.activity.ManageGuestsActivity;
import com.quaberio.android.dialog.DeleteDialog;
import com.quaberio.android.dialog.RenameDialog;
import com.quaberio.android.dialog.ShareFolderDialog;
import com.quaberio.android.fragment.DownloadDialog;
import com.quaberio.stub.FileServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import static com.quaberio.android.StandIn.text;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Browsing and the folder actions, from the main screen's drawer (and GetContentActivity for
 * picking), against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentFragmentTest {

    /**
     * Created without signing in; open and the tests that call StandIn directly do the signing in.
     */
    private FileServer server;
    /**
     * Kept so tests can recreate, pause and resume the same screen.
     */
    private ActivityController<NavigationActivity> main;
    /**
     * Reassigned after each recreate, since the old activity is gone.
     */
    private AppCompatActivity activity;

    @Before
    public void setUp() {
        server = StandIn.server();
    }

    /** Signs in, opens the main screen, picks the drive in the drawer and opens the folders. */
    private void open(String drive, String... folders) {
        main = StandIn.mainScreen();
        activity = main.get();
        StandIn.open(activity, drive, folders);
    }

    private String title() {
        return text(activity.findViewById(R.id.content_frame), R.id.title);
    }

    private View row(String name) {
        return StandIn.row(activity, name);
    }

    private View awaitRow(String name) {
        // Rows appear only once a listing job has returned, so the lookup is retried until the row
        // exists.
        StandIn.await(() -> row(name) != null);
        return row(name);
    }

    /** Folder rows open on touch; a tap that moves a little still opens one screen. */
    private void touch(String folder) {
        View row = awaitRow(folder);
        // All three events use time 0 and point (0, 0), so the move carries no distance.
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            row.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 0, 0, 0));
        }
        // Lets the folder open run before the caller looks for its rows.
        StandIn.idle();
    }

    /** Opens the location actions sheet and returns one of its buttons. */
    private View sheetButton(int id) {
        activity.findViewById(R.id.more).performClick();
        StandIn.idle();
        // The sheet is the latest dialog shown, so its buttons are found there, not in the
        // activity.
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private static Dialog dialog(AppCompatActivity activity, Class<? extends DialogFragment> type) {
        DialogFragment fragment = StandIn.shownDialog(activity);
        // The exact class is asserted, so a different dialog being shown fails here rather than on
        // a missing view.
        assertEquals(type, fragment.getClass());
        return fragment.getDialog();
    }

    /** The bytes of the file opened in a viewer, once, through the FileProvider's URI. */
    private String openedBytes() throws Exception {
        StandIn.await(() -> shadowOf(activity).peekNextStartedActivity() != null);
        // Takes the viewer intent off the queue, so the check below sees only a second one.
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // The file is handed over as a content URI of the FileProvider, not as a file path.
        assertEquals("content://com.quaberio.fileprovider", view.getData().getScheme() + "://" + view.getData().getAuthority());
        StandIn.await(() -> App.getInstance().getActiveJobManager().count() == 0);
        // Once every job has finished, no second viewer may have been started for the same tap.
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Reads through the content resolver, as the viewer would, so the provider mapping itself
        // is checked.
        try (InputStream in = activity.getContentResolver().openInputStream(view.getData())) {
            return new String(in.readAllBytes(), UTF_8);
        }
    }

    @Test
    public void browsesDrivesAndFolders() {
        open("Marketing");
        awaitRow("budget.csv");
        assertEquals("Marketing", title());
        // The date is built with DisplayUtils, so the expected text follows the same formatting as
        // the row.
        assertEquals("31 B, " + DisplayUtils.convertTimeToDateString(1700000900000L), text(row("budget.csv"), R.id.details));

        touch("Campaigns");
        // Only the size part before the comma is compared.
        assertEquals("37 B", text(awaitRow("plan.txt"), R.id.details).split(",")[0]);
        assertNotNull(row("2026"));
        // Names such as .draft.txt are left out until hidden files are shown.
        assertNull(row(".draft.txt"));

        // Recreated, as on rotation: each screen still shows its own folder.
        activity = main.recreate().get();
        awaitRow("plan.txt");
        // Back after the recreate returns to Marketing, so the folder stack outlived the new
        // activity.
        activity.onBackPressed();
        StandIn.idle();
        assertEquals("Marketing", title());

        // Only the listing opened after this call shows the hidden row.
        DisplayUtils.setShowHidden(true);
        touch("Campaigns");
        awaitRow(".draft.txt");
    }

    @Test
    public void aFileAddedElsewhereArrivesByTheBackgroundPoll() {
        // The uuids of the polls that brought the folder's changes
        final List<String> polled = new ArrayList<>();
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only TREE_UPDATED broadcasts with a uuid extra for Campaigns count, so listings
                // asked for by the screen itself are ignored.
                if (intent.getStringExtra("uuid") != null && "t-campaigns".equals(intent.getStringExtra("treeId"))) {
                    polled.add(intent.getStringExtra("uuid"));
                }
            }
        }, new IntentFilter(App.TREE_UPDATED));
        main = StandIn.mainScreen();
        activity = main.get();
        // Baseline count of cancel receivers before any poll starts.
        int listening = StandIn.receivers(App.BACKGROUND_ENUM_CANCELLED);
        StandIn.open(activity, "Marketing", "Campaigns");
        awaitRow("plan.txt");
        // Each poll stops listening for its cancel once it has ended.
        StandIn.await(() -> StandIn.receivers(App.BACKGROUND_ENUM_CANCELLED) <= listening);
        // Drops the polls from opening the folder, so the count below sees only the one after
        // resume.
        polled.clear();

        // Back on the folder, the poll asks what changed since the newest time it has seen; the
        // server holds the folder's listing back until the poll has taken that time.
        synchronized (server) {
            server.addFile("t-campaigns", "brief.txt", "brief\n".getBytes(UTF_8));
            main.pause().resume();
        }
        // Exactly one poll brought the change, and its new row is shown.
        StandIn.await(() -> polled.size() == 1 && row("brief.txt") != null);
        // The poll after resume also unregisters its cancel receiver once it has ended.
        StandIn.await(() -> StandIn.receivers(App.BACKGROUND_ENUM_CANCELLED) <= listening);
    }

    @Test
    public void opensFilesFetchesNewerVersionsAndCancels() throws Exception {
        // Storage mounted, as on phones; small files tapped in turn at full speed.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        open("Marketing", "Campaigns");
        // Added after Campaigns is open, so the listing that shows them comes from opening 2026.
        for (int i = 0; i < 10; i++) {
            server.addFile("t-2026", "file" + i + ".txt", ("file " + i + "\n").getBytes(UTF_8));
        }
        StandIn.openFolders(activity, "2026");
        for (int i = 0; i < 10; i++) {
            awaitRow("file" + i + ".txt").performClick();
            // Each tap opens its own file, not the one before; openedBytes also checks that one
            // tap starts one viewer.
            assertEquals("file " + i + "\n", openedBytes());
        }
        // No tap fell back to the no-app message.
        assertFalse(ShadowToast.showedToast(activity.getString(R.string.no_app_found)));

        activity.onBackPressed();
        awaitRow("plan.txt").performClick();
        assertEquals("Q1 plan: launch the spring campaign.\n", openedBytes());

        // Same version on the server: the local copy opens, nothing is fetched.
        server.node("t-plan").bytes = "same time, other bytes\n".getBytes(UTF_8);
        // The old bytes still open, so the choice rests on the modification time, not the content.
        row("plan.txt").performClick();
        assertEquals("Q1 plan: launch the spring campaign.\n", openedBytes());

        // A newer version and a new file, seen after a refresh from the sheet.
        server.addFile("t-campaigns", "plan.txt", "Q2 plan\n".getBytes(UTF_8));
        String notes = server.addFile("t-campaigns", "notes.txt", "notes\n".getBytes(UTF_8)).treeId;
        // The new rows appear only after the refresh from the sheet.
        sheetButton(R.id.refresh).performClick();
        awaitRow("notes.txt");
        row("plan.txt").performClick();
        assertEquals("Q2 plan\n", openedBytes());

        // Cancelled while the server holds the bytes back: nothing is recorded as downloaded.
        synchronized (server) {
            row("notes.txt").performClick();
            // A status of 0 means the download is registered and waiting on the held server.
            StandIn.await(() -> Integer.valueOf(0).equals(App.treeIdDownloadStatus.get(notes)));
            // Turned, as on rotation: the kept dialog still listens once.
            int listening = StandIn.receivers(App.DOWNLOAD_PROGRESS);
            activity = main.recreate().get();
            assertEquals(listening, StandIn.receivers(App.DOWNLOAD_PROGRESS));
            // The dialog fragment outlived the recreate, so Cancel is pressed on the new
            // activity's copy.
            dialog(activity, DownloadDialog.class).findViewById(R.id.cancelButton).performClick();
            StandIn.idle();
        }
        // The status entry goes once the server is released and the cancelled download ends.
        StandIn.await(() -> !App.treeIdDownloadStatus.containsKey(notes));
        // Nothing is recorded as downloaded, and no viewer was started.
        assertFalse(StorageUtils.treeAlreadyDownloaded(notes));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // The listing asked for on the turn is in first, so that the held server keeps back only
        // the download.
        StandIn.await(() -> App.getInstance().getActiveJobManager().count() == 0 && !StandIn.running(App.getInstance().getActiveJobManager()));
        // The server busy at first: the download runs again, and Cancel still stops it.
        try (Relay relay = new Relay(server.port(), "/download")) {
            // One connection is answered with 503, so waiting for two connections means the
            // download ran again.
            relay.refuse(1, "HTTP/1.1 503 Service Unavailable\r\nContent-Length: 0\r\n\r\n");
            synchronized (server) {
                row("notes.txt").performClick();
                StandIn.await(() -> relay.connections.get() == 2);
                // Cancel is pressed while that second attempt is held by the server.
                dialog(activity, DownloadDialog.class).findViewById(R.id.cancelButton).performClick();
                StandIn.idle();
            }
            StandIn.await(() -> !App.treeIdDownloadStatus.containsKey(notes));
        }
        assertFalse(StorageUtils.treeAlreadyDownloaded(notes));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void renamesAndDeletesTheShownFolder() {
        open("Marketing", "Campaigns", "2026");

        sheetButton(R.id.rename).performClick();
        Dialog rename = dialog(activity, RenameDialog.class);
        ((EditText) rename.findViewById(R.id.name)).setText("bad/name");
        rename.findViewById(R.id.actionButton).performClick();
        assertNotNull(((EditText) rename.findViewById(R.id.name)).getError());
        ((EditText) rename.findViewById(R.id.name)).setText("2027");
        rename.findViewById(R.id.actionButton).performClick();
        // The shown folder's title follows the rename.
        StandIn.await(() -> "2027".equals(title()));
        // The node keeps its treeId t-2026; only its name changed.
        assertEquals("2027", server.node("t-2026").name);

        sheetButton(R.id.delete).performClick();
        ((AlertDialog) dialog(activity, DeleteDialog.class)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // After deleting the shown folder the screen returns to its parent, whose listing no
        // longer has the row.
        StandIn.await(() -> "Campaigns".equals(title()) && row("plan.txt") != null && row("2027") == null);
        assertNull(server.node("t-2026"));
    }

    /** Types the email into the shown invite dialog and sends it. */
    private static EditText invite(AppCompatActivity activity, String email) {
        Dialog invite = dialog(activity, ShareFolderDialog.class);
        ((EditText) invite.findViewById(R.id.guest_email)).setText(email);
        invite.findViewById(R.id.actionButton).performClick();
        // Returned so the caller can check the field's error.
        return (EditText) invite.findViewById(R.id.guest_email);
    }

    @Test
    public void invitesAndManagesGuests() {
        open("Marketing", "Campaigns");

        sheetButton(R.id.invite_guest).performClick();
        // A malformed address is refused on the field before any request.
        assertNotNull(invite(activity, "not-an-email").getError());
        invite(activity, "carol@guest.example");
        StandIn.await(() -> activity.getString(R.string.invite_guest_sent).equals(ShadowToast.getTextOfLatestToast()));
        // The invitation is stored against the shown folder.
        assertEquals("t-campaigns", server.invitations().get(0).treeId);

        sheetButton(R.id.manage_guests).performClick();
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManageGuestsActivity.class.getName(), manage.getComponent().getClassName());
        // The started intent is launched by hand, since Robolectric records it without starting
        // it.
        ManageGuestsActivity guests = StandIn.start(ManageGuestsActivity.class, manage).get();
        LinearLayout list = (LinearLayout) guests.findViewById(R.id.list);
        StandIn.await(() -> list.getChildCount() == 1);
        assertEquals("carol@guest.example", text(list.getChildAt(0), R.id.name));

        guests.findViewById(R.id.invite).performClick();
        // Inviting the same address again is answered with the already invited message.
        invite(guests, "carol@guest.example");
        StandIn.await(() -> activity.getString(R.string.invite_guest_already_invited).equals(ShadowToast.getTextOfLatestToast()));
        list.getChildAt(0).findViewById(R.id.revoke).performClick();
        StandIn.await(() -> list.getChildCount() == 0);
        // Revoking marks the invitation rather than removing it, so the server still lists it.
        assertTrue(server.invitations().get(0).revoked);
    }

    @Test
    public void writingIntoTheReadOnlyFolderIsRefused() {
        open("Marketing", "Archive");

        activity.findViewById(R.id.add).performClick();
        StandIn.idle();
        // The third entry of the add menu opens the new folder dialog.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog newFolder = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(newFolder).getView()).setText("Notes");
        newFolder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String refused = activity.getString(R.string.note_no_permission);
        StandIn.await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        // The refusal left no folder on the server.
        assertNull(server.find("t-archive", "Notes"));
    }

    @Test
    public void pickingAFileForAnotherApp() throws Exception {
        StandIn.signedIn();
        // The same GET_CONTENT intent another app would send, pointed at GetContentActivity.
        Intent getContent = FileUtils.createGetContentIntent().setClass(App.getContext(), GetContentActivity.class);
        activity = StandIn.start(GetContentActivity.class, getContent).get();
        // A drive row is opened by touch like a folder.
        touch("Marketing");
        awaitRow("budget.csv").performClick();
        StandIn.await(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        // The result grants read access to the URI, without which the caller could not open it.
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        Uri uri = result.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.quaberio.fileprovider", uri.getAuthority());
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            // The bytes read through the provider are the server's file.
            assertArrayEquals(server.node("t-budget").bytes, in.readAllBytes());
        }

        // Leaving without a pick.
        activity = StandIn.start(GetContentActivity.class, getContent).get();
        activity.findViewById(R.id.cancel).performClick();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }
}
