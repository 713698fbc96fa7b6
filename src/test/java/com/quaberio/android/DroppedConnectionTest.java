/*
 * Runs each job behind a Relay that drops its first connections, then waits until the job's effect
 * shows on the server, on App's state or on the session. Each helper call queues one job and
 * blocks until its check holds, so the calls run in order and each acts on what the one before
 * left. The folder test walks folder and sharing actions; the other signs in and then refreshes
 * the session.
 */
package com.quaberio.android;

import com.path.android.jobqueue.Job;
import com.quaberio.android.job.NetCreateFolderJob;
import com.quaberio.android.job.NetCreateSharedLinkJob;
import com.quaberio.android.job.NetDeleteJob;
import com.quaberio.android.job.NetDeleteSharedLinkJob;
import com.quaberio.android.job.NetGetGuestInvitationsJob;
import com.quaberio.android.job.NetGetSharedLinksJob;
import com.quaberio.android.job.NetInviteGuestJob;
import com.quaberio.android.job.NetLoginJob;
import com.quaberio.android.job.NetRefreshJob;
import com.quaberio.android.job.NetRenameJob;
import com.quaberio.stub.FileServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.util.function.BooleanSupplier;

/**
 * A job whose request meets a dropped connection runs again, and does its work once the
 * connection holds.
 */
@RunWith(RobolectricTestRunner.class)
public class DroppedConnectionTest {

    /**
     * Created inside each test, since the server's port is only known there; closed after each
     * test.
     */
    private Relay relay;

    @After
    public void tearDown() throws IOException {
        relay.close();
    }

    /** Drops the job's first four connections (at least two runs), then lets them through. */
    private void runsAgain(Job job, BooleanSupplier done) {
        // An empty reply means each of those connections just closes.
        relay.refuse(4, "");
        App.getInstance().getActiveJobManager().addJobInBackground(job);
        StandIn.await(done);
    }

    @Test
    public void folderAndSharingActions() {
        FileServer server = StandIn.signedIn();
        // An empty path, unlike the /download path used elsewhere, applies the drop to every
        // request.
        relay = new Relay(server.port(), "");
        // Cleared first, so the list and invitation checks can only be met by a fresh fetch.
        App.sharedLinkList = null;
        App.treeIdGuestInvitations.remove("t-campaigns");

        runsAgain(new NetCreateFolderJob("t-campaigns", "Notes"), () -> server.find("t-campaigns", "Notes") != null);
        runsAgain(new NetRenameJob("t-2026", "2027", "t-campaigns"), () -> "2027".equals(server.node("t-2026").name));
        runsAgain(new NetDeleteJob("t-2026", "t-campaigns"), () -> server.node("t-2026") == null);
        // The link expires 86400000 ms, 24 hours, after now.
        runsAgain(new NetCreateSharedLinkJob("t-plan", App.getTimeNow() + 86400000L, 0, ""), () -> server.links().size() == 1);
        runsAgain(new NetGetSharedLinksJob(), () -> App.sharedLinkList != null && App.sharedLinkList.size() == 1);
        // Uses the link made above; deleting disables it rather than removing it.
        runsAgain(new NetDeleteSharedLinkJob(server.links().get(0).linkId), () -> server.links().get(0).disabled);
        runsAgain(new NetInviteGuestJob("t-campaigns", "carol@guest.example"), () -> server.invitations().size() == 1);
        runsAgain(new NetGetGuestInvitationsJob("t-campaigns"), () -> App.treeIdGuestInvitations.containsKey("t-campaigns"));
    }

    @Test
    public void signInAndSessionRefresh() {
        relay = new Relay(StandIn.server().port(), "");
        // Only picks the company; the session comes from the login job.
        StandIn.pickCompany();

        runsAgain(new NetLoginJob("alice", "wonderland"), () -> !AuthUtils.noSessionAvailable());
        // Kept so the refresh can be detected by the access token changing.
        String used = AuthUtils.getSession().access_token;
        runsAgain(new NetRefreshJob(AuthUtils.getSession().refresh_token), () -> !used.equals(AuthUtils.getSession().access_token));
    }
}
