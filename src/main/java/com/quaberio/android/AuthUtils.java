package com.quaberio.android;

import android.content.Context;
import android.content.SharedPreferences;

import com.quaberio.android.job.NetRefreshJob;
import com.quaberio.android.network.model.Session;
import com.google.gson.Gson;
import com.path.android.jobqueue.Job;

/**
 * Static helpers for the signed-in session, the app PIN and the inactivity lock, all persisted in
 * the "App" shared preferences file.
 */
public class AuthUtils {

    private static Session session = null;

    /**
     * A null session triggers a reload from storage, which may still leave it null.
     */
    public static Session getSession() {

        // Reload state if null
        if(session == null) {
            StorageUtils.reloadState();
        }

        return session;
    }

    /**
     * Checks only the in-memory field and does not reload from storage.
     */
    public static boolean noSessionAvailable() {
        return session == null;
    }

    /**
     * A null session terminates the app and stores an empty string instead of JSON. Otherwise
     * expires_at becomes absolute epoch seconds, e.g. expires_in 3600 at now 1000000 gives
     * 1003600.
     */
    public static void updateSession(Session session) {

        if(session != null) {
            // Set expires_at
            session.expires_at = session.expires_in + System.currentTimeMillis()/1000L;
        } else {
            App.terminate(true);
        }

        // Assign the session variable
        AuthUtils.session = session;

        // Get shared preferences instance
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);

        // Initialise Gson instance
        Gson gson = new Gson();

        // Put into editor
        SharedPreferences.Editor editor = settings.edit();

        if(session == null) {
            editor.putString("session", "");
        } else {
            editor.putString("session", gson.toJson(session));
        }

        // Save
        editor.commit();
    }

    public static void clearSession() {

        // Reset session variable
        session = null;

        // Get shared preferences instance
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);

        // Put into editor
        SharedPreferences.Editor editor = settings.edit();

        editor.putString("session", "");

        // Save
        editor.commit();
    }

    /**
     * Queues the refresh before the given job so the job runs after the token is renewed. The
     * session must be non-null here, since its refresh_token is read directly.
     */
    public static void refreshSession(Job job) {

        // Retrieve the current session
        Session session = AuthUtils.getSession();

        //Send refresh job to the jobmanager
        App.getInstance().getActiveJobManager().addJobInBackground(new NetRefreshJob(session.refresh_token));

        //Send Job to the jobmanager that will be executed after the refresh job
        App.getInstance().getActiveJobManager().addJobInBackground(job);

        //Run active jobmanager
        App.getInstance().getActiveJobManager().start();
    }

    /**
     * Wipes every piece of per-user state so the next user starts clean.
     */
    public static void clearActiveUser() {
        //Clear session data
        AuthUtils.clearSession();

        //Clear user data
        StorageUtils.clearUser();

        //Clear collections map
        StorageUtils.clearMap();

        //Clear files
        StorageUtils.clearLocalFiles();

        //Clear PIN
        AuthUtils.clearPin();
    }

    public static void setPin(String newPin) {
        //Get shared preferences instance
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);

        //Put into editor
        SharedPreferences.Editor editor = settings.edit();

        // Null and empty both remove the key, so getPin then returns null rather than "".
        if(newPin == null || newPin.equals("")) {
            editor.remove("pin");
        } else {
            editor.putString("pin", newPin);
        }

        //Save
        editor.commit();
    }

    public static String getPin() {
        return App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE).getString("pin", null);
    }

    /**
     * Zero in App.lockOutTime means not yet loaded. A missing stored value (-1) writes and caches
     * the 300000 ms default.
     */
    public static long getLockOutTime() {

        if(App.lockOutTime == 0) {
            App.lockOutTime = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE).getLong("lockOutTime", -1);

            if(App.lockOutTime == -1) {
                updateLockOutTime(300000L); // Defaults to 5 minutes
            }
        }

        return App.lockOutTime;
    }

    public static boolean isLocked() {
        // Locked once the idle time exceeds the lockout, e.g. 300001 ms idle against a 300000 ms
        // lockout. A never-stored last active time of 0 makes any current time count as idle.
        return ((App.getTimeNow() - getLastActiveTime()) > getLockOutTime());
    }

    public static void updateLockOutTime(long time) {
        //Get shared preferences instance
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);

        //Put into editor
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("lockOutTime", time);

        //Save
        editor.commit();

        App.lockOutTime = time;
    }

    public static void updateLastActiveTime() {

        //Get timestamp
        long time = App.getTimeNow();

        //Get shared preferences instance
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);

        //Put into editor
        SharedPreferences.Editor editor = settings.edit();

        editor.putLong("lastActiveTime", time);

        //Save
        editor.commit();

        App.lastActiveTime = time;
    }

    public static long getLastActiveTime() {
        // Zero means not yet loaded, and 0 is also the stored default.
        if(App.lastActiveTime == 0) {
            App.lastActiveTime = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE).getLong("lastActiveTime", 0);
        }

        return App.lastActiveTime;
    }

    public static void clearPin() {
        setPin("");
    }
}
