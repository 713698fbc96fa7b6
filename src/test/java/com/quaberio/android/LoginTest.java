/*
 * Drives the login screen under Robolectric: the company field's suggestions and the stored pick,
 * the background job that fills App.mapCompanies for one query, and sign-in with a right, wrong,
 * missing or unreachable login. Each test calls StandIn.server() first. It then either builds
 * LoginActivity through start() or queues a job directly, and checks the outcome through App's
 * static fields, shared preferences, the job manager and toasts. Results that arrive from
 * background jobs are read only after StandIn.await has seen their condition hold. company() and
 * type() read views through activity, so they only work after start() has run.
 */
package com.quaberio.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;

import com.quaberio.android.activity.LoginActivity;
import com.quaberio.android.job.NetFindCompaniesJob;
import com.quaberio.android.network.model.Company;
import com.quaberio.android.network.model.Metadata;
import com.quaberio.android.view.CompanyAutoCompleteTextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {

    /**
     * Set by start() and left null until then; company() and type() dereference it.
     */
    private LoginActivity activity;

    private LoginActivity start() {
        // setup() takes the activity through create, start and resume, so its views exist and are
        // attached before the test touches them.
        activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        return activity;
    }

    private CompanyAutoCompleteTextView company() {
        return (CompanyAutoCompleteTextView) activity.findViewById(R.id.company);
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    @Test
    public void companyFieldSuggestsAndStoresThePickedCompany() {
        StandIn.server();
        start();
        CompanyAutoCompleteTextView field = company();
        field.requestFocus();
        field.setText("acm");
        // Typing "acm" starts a company lookup in the background, so the adapter is read only once
        // it holds both expected matches; reading it sooner could find an older or empty list.
        StandIn.await(() -> field.getAdapter().getCount() == 2);
        ListAdapter suggestions = field.getAdapter();
        assertEquals("acme", ((Company) suggestions.getItem(0)).alias);
        assertEquals("acme-labs", ((Company) suggestions.getItem(1)).alias);
        // Kept so it can be handed back later as a reused row when the no-results row is drawn.
        View companyRow = suggestions.getView(0, null, null);

        // The drop-down is shown and the main looper idled after each step so that
        // setListSelection and performCompletion act on a laid-out list; index 1 picks acme-labs
        // rather than the first match.
        field.showDropDown();
        shadowOf(Looper.getMainLooper()).idle();
        field.setListSelection(1);
        shadowOf(Looper.getMainLooper()).idle();
        field.performCompletion();
        // The pick is expected in two places: App.company in memory, and the "App" preferences
        // under "company".
        assertEquals("acme-labs", App.company.alias);
        assertEquals("localhost", App.company.uri);
        assertTrue(RuntimeEnvironment.getApplication().getSharedPreferences("App", 0).getString("company", "").contains("acme-labs"));

        field.setText("zzz");
        // A query with no match is expected to yield a single row whose Company fails isValid(),
        // and that row draws as the no_results text.
        StandIn.await(() -> field.getAdapter().getCount() == 1 && !((Company) field.getAdapter().getItem(0)).isValid());
        assertEquals(activity.getString(R.string.no_results),
                ((android.widget.TextView) field.getAdapter().getView(0, null, null)).getText().toString());
        // A company's row handed back for reuse is not shown as the no-results row.
        assertEquals(activity.getString(R.string.no_results),
                ((android.widget.TextView) field.getAdapter().getView(0, companyRow, null)).getText().toString());
    }

    @Test
    public void findCompaniesJobFillsTheMapForItsQuery() {
        StandIn.server();
        final String[] query = new String[1];
        // The receiver copies the query carried by the COMPANIES_UPDATED broadcast, so the wait
        // below ends only once the job has announced its result.
        LocalBroadcastManager.getInstance(App.getContext()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                query[0] = intent.getStringExtra("query");
            }
        }, new IntentFilter(App.COMPANIES_UPDATED));
        App.getInstance().getActiveJobManager().addJobInBackground(new NetFindCompaniesJob("LABS"));
        StandIn.await(() -> query[0] != null);

        assertEquals("LABS", query[0]);
        // Results are keyed by the exact query string, "LABS" in capitals here, and the one match
        // carries the port the server sent, "48080".
        List<Company> found = App.mapCompanies.get("LABS");
        assertEquals(1, found.size());
        assertEquals("acme-labs", found.get(0).alias);
        assertEquals("48080", found.get(0).port);
    }

    @Test
    public void rightPasswordStoresTheSession() {
        StandIn.server();
        // The company is picked before start(), so the field is expected to open already showing
        // "acme".
        StandIn.pickCompany();
        start();
        assertEquals("acme", company().getText().toString());

        type(R.id.username, "alice");
        type(R.id.password, "wonderland");
        activity.findViewById(R.id.signIn).performClick();
        // Stored "ROOT" metadata is the sign that sign-in has finished; the session, user and two
        // drives are checked only after it appears.
        StandIn.await(() -> StorageUtils.getMetadata("ROOT") != null);

        assertFalse(AuthUtils.noSessionAvailable());
        assertEquals("Alice Liddell", App.user.name);
        assertEquals(2, App.driveList.size());
        List<Metadata> drives = StorageUtils.getMetadata("ROOT").children;
        assertEquals("Marketing", drives.get(0).name);
        assertEquals("t-marketing", drives.get(0).treeId);
    }

    @Test
    public void wrongPasswordOrEmptyFieldStoresNoSession() {
        StandIn.server();
        StandIn.pickCompany();
        start();

        type(R.id.username, "alice");
        // With only the username filled in, sign-in stops on the form: the password field gets an
        // error and no job is queued, so the count stays 0.
        activity.findViewById(R.id.signIn).performClick();
        assertNotNull(((EditText) activity.findViewById(R.id.password)).getError());
        assertEquals(0, App.getInstance().getActiveJobManager().count());

        type(R.id.password, "rabbit");
        activity.findViewById(R.id.signIn).performClick();
        // A wrong password is expected to end in the login_unauthorized toast, with no session
        // stored and App.user left null.
        StandIn.await(() -> activity.getString(R.string.login_unauthorized).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AuthUtils.noSessionAvailable());
        assertNull(App.user);
    }

    @Test
    public void unreachableGatewayReportsConnectionFailed() {
        StandIn.server();
        Company closed = StandIn.pickCompany();
        // Port "1" is written back with updateCompany before start(), so the activity connects to
        // it. The attempt fails, and the test expects the no_internet_msg toast rather than the
        // unauthorized one.
        closed.port = "1";
        StorageUtils.updateCompany(closed);
        start();

        type(R.id.username, "alice");
        type(R.id.password, "wonderland");
        activity.findViewById(R.id.signIn).performClick();
        StandIn.await(() -> activity.getString(R.string.no_internet_msg).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(AuthUtils.noSessionAvailable());
    }
}
