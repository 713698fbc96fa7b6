package com.quaberio.android.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quaberio.android.DisplayUtils;
import com.quaberio.android.R;
import com.quaberio.android.StandIn;
import com.quaberio.android.activity.ManageGuestsActivity;
import com.quaberio.android.dialog.DeleteDialog;
import com.quaberio.android.dialog.RenameDialog;
import com.quaberio.android.dialog.ShareFolderDialog;
import com.quaberio.android.network.model.Metadata;
import com.quaberio.stub.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * ContentFragment in a plain activity against the stand-in server, signed in as alice.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentFragmentTest {

    private FileServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();
    private AppCompatActivity activity;

    @Before
    public void setUp() throws Exception {
        server = StandIn.signedIn();
    }

    /** Pausing stops each fragment's background poll. */
    @After
    public void tearDown() {
        for (ActivityController<?> controller : controllers) {
            controller.pause();
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void browsesDrivesAndFolders() {
        host(0);
        assertEquals("Quaberio", title());
        assertNotNull(row("Engineering"));
        open("Marketing");
        awaitRow("Campaigns");
        assertEquals("Marketing", title());

        open("Campaigns");
        assertEquals("37 B", details(awaitRow("plan.txt")).split(",")[0]);
        assertNotNull(row("2026"));
        assertNull(row(".draft.txt"));

        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Marketing", title());

        DisplayUtils.setShowHidden(true);
        open("Campaigns");
        awaitRow(".draft.txt");
    }

    @Test
    public void opensFilesAndFetchesNewerVersions() throws Exception {
        hostAt(0, "Marketing", "Campaigns");
        File local = new File(activity.getFilesDir(), "t-plan/plan.txt");

        awaitRow("plan.txt").performClick();
        assertEquals(Intent.ACTION_VIEW, awaitStarted().getAction());
        assertEquals("Q1 plan: launch the spring campaign.\n", new String(Files.readAllBytes(local.toPath()), UTF_8));

        // Same version on the server: the local copy opens, nothing is fetched.
        server.node("t-plan").bytes = "same time, other bytes\n".getBytes(UTF_8);
        row("plan.txt").performClick();
        assertEquals(Intent.ACTION_VIEW, awaitStarted().getAction());
        assertEquals("Q1 plan: launch the spring campaign.\n", new String(Files.readAllBytes(local.toPath()), UTF_8));

        // A newer version, seen after a refresh from the sheet, is downloaded over the copy.
        final long newer = server.addFile("t-campaigns", "plan.txt", "Q2 plan\n".getBytes(UTF_8)).modificationTime;
        sheetButton(R.id.refresh).performClick();
        StandIn.await(() -> child("plan.txt").modificationTime == newer);
        row("plan.txt").performClick();
        assertEquals(Intent.ACTION_VIEW, awaitStarted().getAction());
        assertEquals("Q2 plan\n", new String(Files.readAllBytes(local.toPath()), UTF_8));
    }

    @Test
    public void renamesAndDeletesTheShownFolder() {
        hostAt(0, "Marketing", "Campaigns", "2026");

        sheetButton(R.id.rename).performClick();
        Dialog rename = dialog(RenameDialog.class);
        ((EditText) rename.findViewById(R.id.name)).setText("bad/name");
        rename.findViewById(R.id.actionButton).performClick();
        assertNotNull(((EditText) rename.findViewById(R.id.name)).getError());
        ((EditText) rename.findViewById(R.id.name)).setText("2027");
        rename.findViewById(R.id.actionButton).performClick();
        StandIn.await(() -> "2027".equals(title()));
        assertEquals("2027", server.node("t-2026").name);

        sheetButton(R.id.delete).performClick();
        ((AlertDialog) dialog(DeleteDialog.class)).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        StandIn.await(() -> "Campaigns".equals(title()) && row("plan.txt") != null && row("2026") == null && row("2027") == null);
        assertNull(server.node("t-2026"));
    }

    @Test
    public void invitesAndManagesGuests() {
        hostAt(0, "Marketing", "Campaigns");

        sheetButton(R.id.invite_guest).performClick();
        Dialog invite = dialog(ShareFolderDialog.class);
        ((EditText) invite.findViewById(R.id.guest_email)).setText("carol@guest.example");
        invite.findViewById(R.id.actionButton).performClick();
        StandIn.await(() -> server.invitations().size() == 1);
        assertEquals("t-campaigns", server.invitations().get(0).treeId);

        sheetButton(R.id.manage_guests).performClick();
        Intent manage = shadowOf(activity).getNextStartedActivity();
        assertEquals(ManageGuestsActivity.class.getName(), manage.getComponent().getClassName());
        ActivityController<ManageGuestsActivity> guests = Robolectric.buildActivity(ManageGuestsActivity.class, manage).setup();
        controllers.add(guests);
        LinearLayout list = (LinearLayout) guests.get().findViewById(R.id.list);
        StandIn.await(() -> list.getChildCount() == 1);
        assertEquals("carol@guest.example", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());

        list.getChildAt(0).findViewById(R.id.revoke).performClick();
        StandIn.await(() -> list.getChildCount() == 0);
        assertTrue(server.invitations().get(0).revoked);
    }

    @Test
    public void writingIntoTheReadOnlyFolderIsRefused() {
        hostAt(0, "Marketing", "Archive");
        awaitRow("old-plan.txt");

        shown().getView().findViewById(R.id.add).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        AlertDialog newFolder = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(newFolder).getView()).setText("Notes");
        newFolder.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        String refused = activity.getResources().getString(R.string.note_no_permission);
        StandIn.await(() -> refused.equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.find("t-archive", "Notes"));
    }

    @Test
    public void pickModeReturnsTheFile() throws Exception {
        hostAt(2, "Marketing");
        assertEquals(View.VISIBLE, shown().getView().findViewById(R.id.cancel).getVisibility());

        awaitRow("budget.csv").performClick();
        StandIn.await(() -> activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        Intent result = shadowOf(activity).getResultIntent();
        Uri uri = result.getData();
        assertEquals("content", uri.getScheme());
        assertEquals("com.quaberio.fileprovider", uri.getAuthority());
        assertTrue((result.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
            in.transferTo(bytes);
        }
        assertArrayEquals(server.node("t-budget").bytes, bytes.toByteArray());
    }

    /** A plain activity with a content_frame holding a ContentFragment at the top. */
    private void host(int mode) {
        ActivityController<AppCompatActivity> controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controllers.add(controller);
        activity = controller.get();
        FrameLayout frame = new FrameLayout(activity);
        frame.setId(R.id.content_frame);
        activity.setContentView(frame);
        Bundle args = new Bundle();
        args.putSerializable("mdPath", new ArrayList<Metadata>());
        args.putInt("mode", mode);
        ContentFragment fragment = new ContentFragment();
        fragment.setArguments(args);
        activity.getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment).commit();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(activity).clearNextStartedActivities();
    }

    private void hostAt(int mode, String... folders) {
        host(mode);
        for (String folder : folders) {
            open(folder);
            StandIn.await(() -> folder.equals(title()) && shown().md.children != null);
        }
    }

    private ContentFragment shown() {
        return (ContentFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private String title() {
        return ((TextView) shown().getView().findViewById(R.id.title)).getText().toString();
    }

    private View row(String name) {
        LinearLayout list = (LinearLayout) shown().getView().findViewById(R.id.list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (name.equals(((TextView) list.getChildAt(i).findViewById(R.id.name)).getText().toString())) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    private View awaitRow(String name) {
        StandIn.await(() -> row(name) != null);
        return row(name);
    }

    private static String details(View row) {
        return ((TextView) row.findViewById(R.id.details)).getText().toString();
    }

    private Metadata child(String name) {
        for (Metadata child : shown().md.children) {
            if (name.equals(child.name)) {
                return child;
            }
        }
        return null;
    }

    /** Folder rows open on touch. */
    private void open(String name) {
        awaitRow(name).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the location actions sheet and returns one of its buttons. */
    private View sheetButton(int id) {
        shown().getView().findViewById(R.id.more).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog().findViewById(id);
    }

    private Dialog dialog(Class<? extends DialogFragment> type) {
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment fragment = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("tag");
        assertEquals(type, fragment.getClass());
        return fragment.getDialog();
    }

    private Intent awaitStarted() {
        Intent[] started = new Intent[1];
        StandIn.await(() -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
