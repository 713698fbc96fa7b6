package com.quaberio.android;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.quaberio.android.activity.NavigationActivity;
import com.quaberio.stub.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AddContentTest {

    /** Stands in for the device's media scanner, which a camera intent's file URI goes through. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            return new Bundle();
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private final byte[] bytes = "shared from another app\n".getBytes();
    /**
     * Its last segment, notes.txt, is the name the upload dialog first offers, as uploadAFile
     * checks.
     */
    private final Uri picked = Uri.parse("content://com.example.files/notes.txt");
    private FileServer server;
    private NavigationActivity main;

    /** Signs in, starts the main screen with the intent and opens Marketing > Campaigns. */
    private void openCampaigns(Intent intent) {
        server = StandIn.signedIn();
        main = StandIn.start(NavigationActivity.class, intent).get();
        StandIn.open(main, "Marketing", "Campaigns");
    }

    private void click(int id) {
        main.findViewById(id).performClick();
        StandIn.idle();
    }

    /** Add, then the choice at that place of the add dialog. */
    private void add(int choice) {
        click(R.id.add);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(choice);
        StandIn.idle();
    }

    private View dialogView(int id) {
        // The upload, rename and share dialogs are all shown under the tag "tag", so this finds
        // whichever is open.
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tag")).getDialog().findViewById(id);
    }

    /** Names the file in the rename dialog and uploads it. */
    private void uploadAs(String name) {
        ((EditText) dialogView(R.id.name)).setText(name);
        dialogView(R.id.actionButton).performClick();
        StandIn.idle();
    }

    /** Add, upload a file: the chooser's pick, whose bytes the stream gives. */
    private void pickToUpload(InputStream stream) {
        add(0);
        Intent chooser = shadowOf(main).getNextStartedActivityForResult().intent;
        // The chooser wraps the real GET_CONTENT intent in EXTRA_INTENT.
        assertEquals(Intent.ACTION_GET_CONTENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // Registered before the result is delivered, so the pick can be read as soon as the app
        // gets it.
        shadowOf(main.getContentResolver()).registerInputStream(picked, stream);
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        StandIn.idle();
    }

    /** Uploads under the name, bytes not held back, and waits for the message; no dialog is left. */
    private void uploadEndsWith(String name, int message) {
        // Counted first, so the last line can check that the upload left no UPLOAD_COMPLETE
        // receiver behind.
        int listening = StandIn.receivers(App.UPLOAD_COMPLETE);
        pickToUpload(new ByteArrayInputStream(bytes));
        // Cleared so that a toast from an earlier upload cannot satisfy the wait below.
        ShadowToast.reset();
        uploadAs(name);
        StandIn.await(() -> main.getString(message).equals(ShadowToast.getTextOfLatestToast()));
        // The dialog must be gone once the upload has ended, whether it succeeded or was refused.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("tag"));
        assertEquals(listening, StandIn.receivers(App.UPLOAD_COMPLETE));
    }

    @Test
    public void uploadAFile() throws Exception {
        openCampaigns(new Intent());
        pickToUpload(new ByteArrayInputStream(bytes));
        assertEquals("notes.txt", ((EditText) dialogView(R.id.name)).getText().toString());
        // A colon is refused in the dialog itself: the field shows an error and nothing is sent.
        uploadAs("bad:name.txt");
        assertNotNull(((EditText) dialogView(R.id.name)).getError());
        dialogView(R.id.cancelButton).performClick();
        StandIn.idle();

        // Ten uploads in a row, so a receiver or dialog left behind by each one would show up in
        // the counts.
        for (int i = 0; i < 10; i++) {
            uploadEndsWith("minutes" + i + ".txt", R.string.upload_success);
            assertArrayEquals(bytes, server.find("t-campaigns", "minutes" + i + ".txt").bytes);
        }
        // The listing refreshes to show the last upload.
        StandIn.await(() -> StandIn.row(main, "minutes9.txt") != null);
    }

    @Test
    public void uploadCancelledOrRefused() throws Exception {
        openCampaigns(new Intent());
        // The stream reports when reading starts and then blocks until released, so the upload can
        // be cancelled mid-transfer.
        StandIn.HeldStream stream = new StandIn.HeldStream(bytes);
        pickToUpload(stream);
        uploadAs("notes.txt");
        assertTrue(stream.reading.await(60, TimeUnit.SECONDS));
        StandIn.idle();
        // Once bytes are flowing, the progress bar shows real progress rather than spinning.
        assertFalse(((ProgressBar) dialogView(R.id.progressBar)).isIndeterminate());
        dialogView(R.id.cancelButton).performClick();
        StandIn.idle();
        // Released only after Cancel, so the cancelled upload's read can end; none of its bytes
        // may reach the server.
        stream.release.countDown();
        // Waits for the job queue to drain before checking that no file was written.
        StandIn.await(() -> App.getInstance().getActiveJobManager().count() == 0);
        assertNull(server.find("t-campaigns", "notes.txt"));

        // Archive is read-only: the upload is refused with its own message, yet the dialog still
        // closes and the receiver is still removed.
        main.onBackPressed();
        StandIn.openFolders(main, "Archive");
        uploadEndsWith("notes.txt", R.string.note_upload_permission);
        assertNull(server.find("t-archive", "notes.txt"));
    }

    @Test
    public void takeAPhoto() throws Exception {
        openCampaigns(new Intent());
        // Without the storage permission, the first try only explains and asks for it; no camera
        // is started.
        add(1);
        assertEquals("Quaberio needs permission to access photos", ShadowToast.getTextOfLatestToast());
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(main.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        // Lets the app find an activity that handles the capture intent.
        shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The capture intent's file URI goes through this provider, so it must be registered
        // before the second try.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        add(1);
        Intent capture = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());

        // The photo is read from this temp file, not from the result intent, which comes back null
        // here.
        try (FileOutputStream photo = new FileOutputStream(StorageUtils.getExternalTempImage())) {
            photo.write(bytes);
        }
        shadowOf(main).receiveResult(capture, Activity.RESULT_OK, null);
        StandIn.idle();
        uploadAs("Image.jpg");
        StandIn.await(() -> server.find("t-campaigns", "Image.jpg") != null);
        assertArrayEquals(bytes, server.find("t-campaigns", "Image.jpg").bytes);
    }

    @Test
    public void newFolder() {
        openCampaigns(new Intent());
        for (int i = 0; i < 2; i++) {
            add(2);
            AlertDialog named = ShadowAlertDialog.getLatestAlertDialog();
            ((EditText) shadowOf(named).getView()).setText("Drafts");
            named.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // On the second pass the row is already there, so this wait returns at once; the
            // refusal is checked below.
            StandIn.await(() -> StandIn.row(main, "Drafts") != null);
        }
        // Only the first request made a folder.
        assertTrue(server.find("t-campaigns", "Drafts").folder);
        // The second, same-named folder is refused by the server.
        StandIn.await(() -> main.getString(R.string.unknown_error_msg).equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void shareIntoTheApp() {
        // Registered before the screen starts, because the shared stream comes in with the
        // starting intent.
        shadowOf(org.robolectric.RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new java.io.ByteArrayInputStream(bytes));
        Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_STREAM, picked);
        openCampaigns(send);
        // While handling a share, Add is hidden and "upload here" takes its place.
        assertEquals(View.GONE, main.findViewById(R.id.add).getVisibility());

        click(R.id.upload_here);
        uploadAs("notes.txt");
        // The screen closes as soon as the upload starts; the upload goes on with one
        // notification.
        assertTrue(main.isFinishing());
        assertEquals(1, shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE)).size());
        StandIn.await(() -> server.find("t-campaigns", "notes.txt") != null);
        assertArrayEquals(bytes, server.find("t-campaigns", "notes.txt").bytes);

        // The same share opened again and cancelled closes the screen without uploading.
        NavigationActivity again = StandIn.start(NavigationActivity.class, send).get();
        StandIn.open(again, "Marketing");
        again.findViewById(R.id.cancel).performClick();
        assertTrue(again.isFinishing());
    }

    @Test
    public void shareAFileAsALink() throws Exception {
        openCampaigns(new Intent());
        // First with no password, then with one; the stored link then has no bcrypt hash in the
        // first case and one in the second.
        for (String password : new String[] {"", "secret"}) {
            StandIn.row(main, "plan.txt").performLongClick();
            StandIn.idle();
            ((EditText) dialogView(R.id.password)).setText(password);
            dialogView(R.id.actionButton).performClick();
            // The share button appears only after the server has made the link.
            StandIn.await(() -> main.getSupportFragmentManager().findFragmentByTag("tag") != null
                    && dialogView(R.id.shareButton) != null);
            dialogView(R.id.shareButton).performClick();
            Intent chooser = shadowOf(main).getNextStartedActivity();
            String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
            // The newest link on the server is the one just made.
            String link = main.getString(R.string.shared_link_base_url) + server.links().get(server.links().size() - 1).linkId;
            // The shared text differs depending on whether a password was set.
            assertEquals(main.getString(password.isEmpty() ? R.string.sharedlink_content_no_password
                    : R.string.sharedlink_content_password, "plan.txt", link), text);
            StandIn.idle();
        }
        // Links are listed in the order they were made: two shares, then the copy, then the
        // expire.
        assertNull(server.links().get(0).bcrypt);
        assertNotNull(server.links().get(1).bcrypt);

        StandIn.row(main, "plan.txt").performLongClick();
        StandIn.idle();
        dialogView(R.id.actionButton).performClick();
        StandIn.await(() -> dialogView(R.id.copyButton) != null);
        dialogView(R.id.copyButton).performClick();
        // The copy action made the third link.
        String link = main.getString(R.string.shared_link_base_url) + server.links().get(2).linkId;
        assertEquals(link, ((ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText());
        // With no expiry set, the copy toast says so.
        assertEquals(main.getString(R.string.note_link_copied_no_expiry), ShadowToast.getTextOfLatestToast());
        StandIn.idle();

        StandIn.row(main, "plan.txt").performLongClick();
        StandIn.idle();
        dialogView(R.id.actionButton).performClick();
        StandIn.await(() -> dialogView(R.id.expireButton) != null);
        dialogView(R.id.expireButton).performClick();
        StandIn.await(() -> main.getString(R.string.note_link_disabled).equals(ShadowToast.getTextOfLatestToast()));
        // Expiring disables the link on the server instead of removing it.
        assertTrue(server.links().get(3).disabled);

        // Another client deletes the file before it is shared.
        HttpURLConnection delete = (HttpURLConnection) new URL("http://localhost:48080/file_ops/delete?treeId=t-plan").openConnection();
        // The file is deleted on the server directly, so the app's listing still shows the row.
        delete.setRequestMethod("POST");
        // Uses the app's own session token, so the server accepts the delete.
        delete.setRequestProperty("Authorization", "Bearer " + AuthUtils.getSession().access_token);
        assertEquals(200, delete.getResponseCode());
        StandIn.row(main, "plan.txt").performLongClick();
        StandIn.idle();
        dialogView(R.id.actionButton).performClick();
        // Sharing a file the server no longer has ends in this message, not in a link.
        StandIn.await(() -> main.getString(R.string.note_feature_not_supported).equals(ShadowToast.getTextOfLatestToast()));
    }
}
