package com.quaberio.android;

import com.quaberio.android.activity.LoginActivity;
import com.quaberio.android.job.NetEnumerateJob;
import com.quaberio.stub.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionRefreshTest {

    private void enumerateCampaigns() {
        App.getInstance().updateLocation("t-campaigns");
        App.getInstance().getActiveJobManager().addJobInBackground(new NetEnumerateJob("t-campaigns"));
    }

    @Test
    public void refusedTokenIsRefreshedAndTheJobRunsAgain() {
        FileServer server = StandIn.signedIn();
        String oldToken = AuthUtils.getSession().access_token;
        server.expireAccessTokens();

        enumerateCampaigns();
        StandIn.await(() -> App.mdCache.get("t-campaigns") != null);
        assertNotEquals(oldToken, AuthUtils.getSession().access_token);
        assertEquals("Campaigns", App.mdCache.get("t-campaigns").name);
    }

    @Test
    public void refusedRefreshTokenEndsTheSession() {
        FileServer server = StandIn.signedIn();
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        server.expireAccessTokens();
        AuthUtils.getSession().refresh_token = "revoked";

        enumerateCampaigns();
        StandIn.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AuthUtils.noSessionAvailable());
        assertEquals("acme", App.company.alias);
    }
}
