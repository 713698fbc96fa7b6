/*
 * Checks what the app does when the server stops accepting its access token while the user opens a
 * drive from the main screen. expiredTokens prepares both tests: it signs in, shows the main
 * screen, and then makes the server drop every access token it has issued. In the first test the
 * app should get a new token without notice and show the drive's listing. In the second test the
 * refresh token is broken, so the app should end the session and open sign-in while keeping the
 * picked company.
 */
package com.quaberio.android;

import com.quaberio.android.activity.LoginActivity;
import com.quaberio.android.activity.NavigationActivity;
import com.quaberio.stub.FileServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SessionRefreshTest {

    private NavigationActivity main;

    /** Starts the main screen; the server's access tokens then expire. */
    private void expiredTokens() {
        FileServer server = StandIn.server();
        main = StandIn.mainScreen().get();
        // Starts recorded during sign-in and launch are cleared here, so later checks see only
        // screens started after the test's click.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        server.expireAccessTokens();
    }

    @Test
    public void expiredTokenIsRefreshedWhenADriveIsOpened() {
        expiredTokens();
        String oldToken = AuthUtils.getSession().access_token;

        StandIn.row(main, "Marketing").performClick();
        // Waiting for the job count to reach zero, and not only for the row, makes sure the
        // refresh and listing jobs have finished before the tokens are compared.
        StandIn.await(() -> StandIn.row(main, "Campaigns") != null && App.getInstance().getActiveJobManager().count() == 0);
        assertNotEquals(oldToken, AuthUtils.getSession().access_token);
        assertFalse(AuthUtils.noSessionAvailable());
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void refusedRefreshTokenEndsTheSession() {
        expiredTokens();
        // The server issued no refresh token with this value, so the refresh grant is refused with
        // invalid_grant.
        AuthUtils.getSession().refresh_token = "revoked";

        StandIn.row(main, "Marketing").performClick();
        StandIn.await(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(AuthUtils.noSessionAvailable());
        // The company picked at sign-in stays stored after the session ends.
        assertEquals("acme", App.company.alias);
    }
}
