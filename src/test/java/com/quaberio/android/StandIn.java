package com.quaberio.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;

import com.quaberio.android.activity.NavigationActivity;
import com.quaberio.android.activity.PreloginActivity;
import com.quaberio.android.job.NetFindCompaniesJob;
import com.quaberio.android.job.NetLoginJob;
import com.quaberio.android.network.model.Company;
import com.quaberio.stub.FileServer;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.executor.JobConsumerExecutor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The stand-in server for the tests, started once and reset for each test, and waits for the
 * app's background jobs.
 */
public class StandIn {

    /**
     * Started once for the JVM and reused. server() resets its data for each test.
     */
    private static FileServer server;

    /** A picked file whose bytes are held back until the test lets them go. */
    public static class HeldStream extends ByteArrayInputStream {
        public final CountDownLatch reading = new CountDownLatch(1);
        public final CountDownLatch release = new CountDownLatch(1);

        public HeldStream(byte[] bytes) {
            super(bytes);
        }

        /**
         * Signals reading, then blocks until release counts down. Only this overload is held back.
         */
        @Override
        public synchronized int read(byte[] b, int off, int len) {
            reading.countDown();
            try {
                release.await();
            } catch (InterruptedException e) {
                // The override cannot throw InterruptedException, so it is rethrown unchecked.
                throw new IllegalStateException(e);
            }
            return super.read(b, off, len);
        }
    }


    /** The screens a test started, paused when the next test starts so that they stop listening. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    public static <T extends Activity> ActivityController<T> start(Class<T> type, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
        // Tracked so settle pauses it before the next test.
        started.add(screen);
        return screen;
    }

    /** Signs in, then starts the app as its launcher does: with a session it opens the main screen. */
    public static ActivityController<NavigationActivity> mainScreen() {
        signedIn();
        // Clears the starts from sign-in, so the next start read below is the launcher's choice.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        Intent launch = App.getContext().getPackageManager().getLaunchIntentForPackage("com.quaberio.android");
        Intent next = shadowOf(Robolectric.buildActivity(PreloginActivity.class, launch).setup().get()).getNextStartedActivity();
        // With a session, the launcher screen must forward to the main screen.
        assertEquals(NavigationActivity.class.getName(), next.getComponent().getClassName());
        return start(NavigationActivity.class, next);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The dialog the screen shows now (the app's dialogs share one tag). */
    public static DialogFragment shownDialog(AppCompatActivity main) {
        idle();
        // Idles first so a dialog just committed is attached.
        return (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("tag");
    }

    /** The app of the test before; its job queues' threads outlive it. */
    private static App last;

    /**
     * Pauses the started screens; once in each test, also stops the job queues of the test
     * before and waits for the jobs they still run, then clears what those stored, as the app's
     * start does.
     */
    public static void settle() {
        for (ActivityController<?> screen : started) {
            screen.pause();
        }
        started.clear();
        // Each test gets its own App, so this runs once per test, however often settle is called.
        if (last != App.getInstance()) {
            if (last != null) {
                // Holds the old and new queues, so the wait covers jobs in all four.
                JobManager[] queues = {last.getActiveJobManager(), last.getBackgroundJobManager(),
                        App.getInstance().getActiveJobManager(), App.getInstance().getBackgroundJobManager()};
                // Stops the old queues before clearing them, so they take no new job while pending
                // ones are dropped. Their running jobs must end before the reset, or they would
                // store into this test's data.
                queues[0].stop();
                queues[1].stop();
                queues[0].clear();
                queues[1].clear();
                await(() -> Arrays.stream(queues).noneMatch(StandIn::running));
                App.reset(true);
            }
            last = App.getInstance();
        }
    }

    /** Whether the queue runs a job now. */
    static boolean running(JobManager queue) {
        try {
            // Reads private fields of the job queue library by name. If one is renamed, this fails
            // with an AssertionError.
            Field executor = JobManager.class.getDeclaredField("jobConsumerExecutor");
            Field holders = JobConsumerExecutor.class.getDeclaredField("runningJobHolders");
            executor.setAccessible(true);
            holders.setAccessible(true);
            return !((Map<?, ?>) holders.get(executor.get(queue))).isEmpty();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static FileServer server() {
        settle();
        if (server == null) {
            // Fixed port 48080, data from stubs/data.json.
            server = FileServer.start(48080, "stubs/data.json");
        }
        server.reset();
        // FileProvider keeps each authority's root in a static map, and every test has its own
        // files dir.
        try {
            // Clears the cached roots so paths point at this test's files dir.
            Field roots = FileProvider.class.getDeclaredField("sCache");
            roots.setAccessible(true);
            ((Map<?, ?>) roots.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return server;
    }

    /**
     * Runs the main looper until the condition holds, failing after a minute: the job queue's
     * consumer can sleep through a new job's arrival until its keep-alive (10 or 15 s) runs out.
     */
    public static void await(BooleanSupplier condition) {
        // 60000 ms is one minute, polled every 20 ms.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            // Runs main-thread work the jobs posted, so the condition can change.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs work posted by the last callback before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Looks company acme up on the stand-in and stores it, as picking it at sign-in does. */
    public static Company pickCompany() {
        // Drops an earlier lookup so the wait sees a fresh one.
        App.mapCompanies.remove("acme");
        App.getInstance().getActiveJobManager().addJobInBackground(new NetFindCompaniesJob("acme"));
        await(() -> App.mapCompanies.get("acme") != null);
        StorageUtils.updateCompany(App.mapCompanies.get("acme").get(0));
        return App.company;
    }

    /** Picks company acme and signs in as alice through the app's jobs. */
    public static FileServer signedIn() {
        FileServer server = server();
        pickCompany();
        App.getInstance().getActiveJobManager().addJobInBackground(new NetLoginJob("alice", "wonderland"));
        // Signed in only once the session, the drive list and ROOT metadata all exist.
        await(() -> !AuthUtils.noSessionAvailable() && App.driveList != null && StorageUtils.getMetadata("ROOT") != null);
        return server;
    }

    /** How many receivers the app's local broadcasts hold for the action. */
    public static int receivers(String action) {
        try {
            Field actions = LocalBroadcastManager.class.getDeclaredField("mActions");
            actions.setAccessible(true);
            List<?> records = ((Map<?, List<?>>) actions.get(LocalBroadcastManager.getInstance(App.getContext()))).get(action);
            // An action never registered has no list and gives 0.
            return records == null ? 0 : records.size();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The shown row (a folder's or the drawer's) of that name, or null. */
    public static View row(Activity activity, String name) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            // Needs exact text on a shown view, and skips the title bar, which also shows the open
            // folder's name.
            if (((TextView) view).getText().toString().equals(name) && view.isShown() && view.getId() != R.id.title) {
                // A name label gives the row two levels up, the view that takes the click.
                return view.getId() == R.id.name ? (View) view.getParent().getParent() : view;
            }
        }
        return null;
    }

    /** Opens a drive from the drawer, then each folder in turn, waiting for each listing. */
    public static void open(Activity activity, String drive, String... folders) {
        row(activity, drive).performClick();
        openFolders(activity, folders);
    }

    /** Opens each folder in turn from the one shown, waiting for each listing. */
    public static void openFolders(Activity activity, String... folders) {
        for (final String folder : folders) {
            await(() -> row(activity, folder) != null);
            // Opens the folder with a touch-down event. The next wait confirms it through the
            // title.
            row(activity, folder).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
            // The title takes the folder's name once it is open.
            await(() -> folder.equals(((TextView) activity.findViewById(R.id.title)).getText().toString()));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
