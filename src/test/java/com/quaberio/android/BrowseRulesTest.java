/*
 * Checks app rules through the job manager and the App statics rather than the screens. Each test
 * queues jobs or calls App directly, then waits until the matching broadcast appears in a shared
 * list before asserting. The cases covered are stale listings, hidden names, when a local copy is
 * replaced, and which folder each failed action reports to. setUp and tearDown wrap every test
 * with a receiver registered for the eight actions these tests look for.
 */
package com.quaberio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.quaberio.android.job.NetCreateFolderJob;
import com.quaberio.android.job.NetDeleteJob;
import com.quaberio.android.job.NetEnumerateJob;
import com.quaberio.android.job.NetGetGuestInvitationsJob;
import com.quaberio.android.job.NetInviteGuestJob;
import com.quaberio.android.job.NetRenameJob;
import com.quaberio.android.job.NetRevokeGuestInvitationJob;
import com.quaberio.android.network.model.Metadata;
import com.quaberio.stub.FileServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The rules that browsing and the folder actions rest on, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class BrowseRulesTest {

    /**
     * Kept from setUp so tests can read and change the server's nodes directly.
     */
    private FileServer server;
    /** Each broadcast seen, as "ACTION treeId". */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * A fresh receiver per test instance, registered in setUp and removed in tearDown, so one
     * test's broadcasts never land in the next test's list.
     */
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without a treeId extra is recorded as "ACTION null" by string
            // concatenation.
            seen.add(intent.getAction() + " " + intent.getStringExtra("treeId"));
        }
    };

    @Before
    public void setUp() {
        server = StandIn.signedIn();
        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {App.TREE_UPDATED, App.DOWNLOAD_COMPLETE, App.ENUM_FAILED_UNKNOWN,
                App.ACTION_FAILED_PERMISSION, App.ACTION_FAILED_INPUT, App.ACTION_FAILED_UNKNOWN,
                App.RENAME_FAILED_UNKNOWN, App.DELETE_FAILED_UNKNOWN}) {
            filter.addAction(action);
        }
        // Must be registered before any job is queued, or an early broadcast would be missed and
        // await would wait for it in vain.
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(App.getContext()).unregisterReceiver(recorder);
    }

    @Test
    public void staleEnumerationsAndHiddenNames() {
        // Only the shown folder's listing is taken; one for a folder left behind is dropped.
        App.getInstance().updateLocation("t-archive");
        // The campaigns listing is queued while archive is already the shown location, so it is
        // the stale one.
        App.getInstance().getActiveJobManager().addJobInBackground(new NetEnumerateJob("t-campaigns"));
        App.getInstance().getActiveJobManager().addJobInBackground(new NetEnumerateJob("t-archive"));
        StandIn.await(() -> seen.contains("TREE_UPDATED t-archive"));
        assertFalse(seen.contains("TREE_UPDATED t-campaigns"));
        // The dropped listing is not cached either, not only left unbroadcast.
        assertNull(App.mdCache.get("t-campaigns"));

        for (String name : new String[] {".draft.txt", "~$plan.docx", "Thumbs.db", "desktop.ini"}) {
            // Metadata takes treeId, parentId, driveId and name in that order; only the name
            // matters here, so null parent and drive suffice.
            assertTrue(name, new Metadata("t", null, null, name).isHidden());
        }
        assertFalse(new Metadata("t", null, null, "plan.txt").isHidden());
    }

    @Test
    public void localCopiesAreKeptUntilTheServerHasANewerOne() throws Exception {
        // The server's view of the file, with the same modification time as the server node.
        Metadata plan = new Metadata("t-plan", "t-campaigns", "d-marketing", "plan.txt");
        plan.isFolder = false;
        plan.size = 37;
        plan.modificationTime = server.node("t-plan").modificationTime;
        Metadata local = new Metadata("t-plan", "t-campaigns", "d-marketing", "plan.txt");
        local.modificationTime = plan.modificationTime;
        // An entry in localLeaves is what marks a copy as already downloaded; no file is written
        // for it.
        App.localLeaves.put("t-plan", local);
        // Where a fetched copy lands: the files dir, then the treeId, then the file name.
        File file = new File(App.getContext().getFilesDir(), "t-plan/plan.txt");

        // As new as the server's: reported complete at once, nothing fetched.
        App.queueDownload(plan, true);
        // No download status entry is created when the local copy is kept.
        assertFalse(App.treeIdDownloadStatus.containsKey("t-plan"));
        StandIn.await(() -> seen.contains("DOWNLOAD_COMPLETE t-plan"));
        // Nothing was fetched, so the file that only a download would write is still absent.
        assertFalse(file.exists());

        // Older than the server's: the newer version is fetched.
        seen.clear();
        // One millisecond older than the server's copy is enough to count as stale.
        local.modificationTime = plan.modificationTime - 1;
        App.queueDownload(plan, true);
        // The toast is checked right after the call, before any waiting, so it is shown at once.
        assertEquals(App.getContext().getResources().getString(R.string.newer_version_available), ShadowToast.getTextOfLatestToast());
        StandIn.await(() -> seen.contains("DOWNLOAD_COMPLETE t-plan"));
        assertEquals("Q1 plan: launch the spring campaign.\n", new String(Files.readAllBytes(file.toPath()), UTF_8));
        // The local record takes the server's time, so a later call with the same plan would keep
        // the copy.
        assertEquals(plan.modificationTime, App.localLeaves.get("t-plan").modificationTime);
    }

    @Test
    public void folderActionFailuresReportToTheirFolder() {
        // Each job is aimed at a failing case; the expected broadcast names the folder the failure
        // belongs to, which for rename and delete is the parent passed in, not the item itself.
        add(new NetCreateFolderJob("t-archive", "Notes"));                // 403 read-only
        add(new NetRenameJob("t-plan", "2026", "t-campaigns"));           // 409 name taken
        add(new NetDeleteJob("t-gone", "t-campaigns"));                   // 404
        add(new NetInviteGuestJob("t-campaigns", "not-an-email"));        // 400
        add(new NetRevokeGuestInvitationJob("no-such-id", "t-campaigns")); // 404
        add(new NetGetGuestInvitationsJob("t-gone"));                     // 404
        // Makes t-gone the shown location, the condition under which the first test saw a listing
        // taken rather than dropped.
        App.getInstance().updateLocation("t-gone");
        add(new NetEnumerateJob("t-gone"));                               // 404

        // Only the enumeration failure is awaited before the other six are checked.
        StandIn.await(() -> seen.contains("ENUM_FAILED_UNKNOWN t-gone"));
        // The message prints every broadcast seen if one is missing; the 409 rename gives the
        // unknown failure, while the 400 invite gives the input failure.
        assertTrue(seen.toString(), seen.containsAll(List.of("ACTION_FAILED_PERMISSION t-archive",
                "RENAME_FAILED_UNKNOWN t-campaigns", "DELETE_FAILED_UNKNOWN t-campaigns",
                "ACTION_FAILED_INPUT t-campaigns", "ACTION_FAILED_UNKNOWN t-campaigns", "ACTION_FAILED_UNKNOWN t-gone")));
        // The refused jobs left the server as it was.
        assertNull(server.find("t-archive", "Notes"));
        assertEquals("plan.txt", server.node("t-plan").name);
    }

    /**
     * Queues a job the same way the tests do inline, on the active job manager in the background.
     */
    private static void add(com.path.android.jobqueue.Job job) {
        App.getInstance().getActiveJobManager().addJobInBackground(job);
    }
}
