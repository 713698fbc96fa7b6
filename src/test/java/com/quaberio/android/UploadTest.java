package com.quaberio.android;

import android.net.Uri;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;

import com.quaberio.android.dialog.UploadRenameDialog;
import com.quaberio.android.fragment.UploadDialog;
import com.quaberio.stub.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class UploadTest {

    private final byte[] bytes = "minutes of the meeting\n".getBytes();
    private final Uri uri = Uri.parse("content://com.example.files/notes.txt");
    private AppCompatActivity host;

    /** Names the picked file in the rename dialog and starts its upload into the folder. */
    private StandIn.HeldStream upload(String parentTreeId) throws Exception {
        StandIn.HeldStream stream = new StandIn.HeldStream(bytes);
        shadowOf(App.getContext().getContentResolver()).registerInputStream(uri, stream);
        host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        UploadRenameDialog rename = new UploadRenameDialog(parentTreeId, "notes.txt", uri, false);
        rename.show(host.getSupportFragmentManager(), "rename");
        shadowOf(Looper.getMainLooper()).idle();
        rename.getDialog().findViewById(R.id.actionButton).performClick();
        assertTrue(stream.reading.await(20, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
        return stream;
    }

    private UploadDialog progressDialog() {
        return (UploadDialog) host.getSupportFragmentManager().findFragmentByTag("tag");
    }

    @Test
    public void uploadedFileIsInTheFolderAndTheDialogHearsIt() throws Exception {
        FileServer server = StandIn.signedIn();
        StandIn.HeldStream stream = upload("t-campaigns");
        ProgressBar bar = (ProgressBar) progressDialog().getDialog().findViewById(R.id.progressBar);

        stream.release.countDown();
        StandIn.await(() -> host.getString(R.string.upload_success).equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(100, bar.getProgress());
        assertTrue(!bar.isIndeterminate());
        assertArrayEquals(bytes, server.find("t-campaigns", "notes.txt").bytes);
    }

    @Test
    public void cancelledUploadLeavesNothingOnTheServer() throws Exception {
        FileServer server = StandIn.signedIn();
        StandIn.HeldStream stream = upload("t-campaigns");
        progressDialog().getDialog().findViewById(R.id.cancelButton).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        stream.release.countDown();
        StandIn.await(() -> App.getInstance().getActiveJobManager().count() == 0);
        assertNull(server.find("t-campaigns", "notes.txt"));
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void refusedUploadEndsInItsFailure() throws Exception {
        FileServer server = StandIn.signedIn();
        StandIn.HeldStream stream = upload("t-archive");

        stream.release.countDown();
        StandIn.await(() -> host.getString(R.string.note_upload_permission).equals(ShadowToast.getTextOfLatestToast()));
        assertNull(server.find("t-archive", "notes.txt"));
        assertTrue(progressDialog() == null || !progressDialog().isVisible());
    }
}
