/*
 * Process-wide hub that the app's screens and jobs reach through static members: it holds the
 * signed-in company, user and drive list, a metadata cache, per-item status maps and the action
 * strings used for local broadcasts. onCreate builds two job queues, a background one with up to
 * three consumers and an active one with a single consumer, then reloads stored state. Download
 * and upload requests first mark the item as queued (-1) and broadcast that, then hand a network
 * job to one of the queues. terminate broadcasts the end of a session, clears jobs and user state
 * and routes to a login or prelogin screen. Every static helper reaches Android through the
 * instance saved in the constructor, so they only work once the framework has created this
 * Application.
 */
package com.quaberio.android;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.util.LruCache;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import com.quaberio.android.activity.LoginActivity;
import com.quaberio.android.activity.PreloginActivity;
import com.quaberio.android.dialog.UploadRenameDialog;
import com.quaberio.android.job.NetDownloadJob;
import com.quaberio.android.job.NetUploadJob;
import com.quaberio.android.model.GuestInvitation;
import com.quaberio.android.model.LocalItemBundle;
import com.quaberio.android.model.PaneItem;
import com.quaberio.android.model.UploadBundle;
import com.quaberio.android.network.model.Company;
import com.quaberio.android.network.model.Drive;
import com.quaberio.android.network.model.Metadata;
import com.quaberio.android.network.model.SharedLink;
import com.quaberio.android.network.model.Tree;
import com.quaberio.android.network.model.User;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.LinkedBlockingDeque;

public class App extends Application {

    public static final int MAX_RETRIES = 3;
    /**
     * Request codes: FILE_UPLOAD and FILE_UPLOAD_CAMERA tag the startActivityForResult calls in
     * showFileUploadDialog and showCameraDialog, and REQUEST_PERMISSION_RESULT_STORAGE tags the
     * storage permission request, so result handlers can tell the replies apart; the three values
     * must stay distinct.
     */
    public static final int FILE_UPLOAD      = 1;
    public static final int FILE_UPLOAD_CAMERA      = 3;
    public static final int REQUEST_PERMISSION_RESULT_STORAGE      = 2;

    private         Tracker     mTracker;
    /**
     * Creates the analytics tracker lazily on first call and returns the same one afterwards;
     * synchronized so two threads making the first call at once cannot build two trackers.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }

        return mTracker;
    }

    public static Map<String, List<Company>>  mapCompanies     = new HashMap<>();

    /**
     * Session state shared by all screens: terminate checks company to choose between the login
     * and prelogin screens, and buildPanel puts user into the profile entry.
     */
    public static Company       company         = null;
    public static User user = null;
    /**
     * buildPanel adds one drawer entry per drive in this list, in list order.
     */
    public static List<Drive>   driveList       = new ArrayList<>();
    private static final int CACHESIZE = 1024 * 1024 * 4;
    /**
     * Metadata keyed by tree id, as read by getMaxTime; entries beyond CACHESIZE are evicted least
     * recently used first, so a lookup can miss at any time and callers must handle null.
     */
    public static LruCache<String, Metadata>    mdCache = new LruCache<String, Metadata>(CACHESIZE) {
    };


    /**
     * Intent action names for LocalBroadcastManager; receivers filter on these exact strings, so
     * changing a value silently breaks matching. Of these, SESSION_TERMINATED, DOWNLOAD_QUEUED,
     * DOWNLOAD_COMPLETE, DOWNLOAD_CANCELLED, UPLOAD_QUEUED and UPLOAD_CANCELLED are sent by this
     * class itself.
     */
    public static final String COMPANIES_UPDATED = "COMPANIES_UPDATED";
    public static final String SESSION_AUTHENTICATED = "SESSION_AUTHENTICATED";
    public static final String SESSION_REFRESHED = "SESSION_REFRESHED";
    public static final String SESSION_EXPIRED = "SESSION_EXPIRED";
    public static final String CONNECTION_FAILED = "CONNECTION_FAILED";
    public static final String UNAUTHORIZED = "UNAUTHORIZED";
    public static final String FINISH_ACTIVITY = "FINISH_ACTIVITY";
    public static final String FEATURE_NOT_SUPPORTED = "FEATURE_NOT_SUPPORTED";

    public static final String TREE_INVITATIONS_LOADED = "TREE_INVITATIONS_LOADED";
    public static final String TREE_ALREADY_SHARED = "TREE_ALREADY_SHARED";
    public static final String TREE_SHARED = "TREE_SHARED";
    public static final String TREE_RENAMED = "TREE_RENAMED";
    public static final String TREE_UNCHARTERED = "TREE_UNCHARTERED";
    public static final String TREE_UNSHARED = "TREE_UNSHARED";
    public static final String ENUM_FAILED_BUSY = "ENUM_FAILED_BUSY";
    public static final String ENUM_FAILED_NET = "ENUM_FAILED_NET";
    public static final String ENUM_FAILED_PERMISSION = "ENUM_FAILED_PERMISSION";
    public static final String BACKGROUND_ENUM_CANCELLED = "BACKGROUND_ENUM_CANCELLED";
    public static final String CREATE_FOLDER_FAILED_UNKNOWN = "CREATE_FOLDER_FAILED_UNKNOWN";
    public static final String RENAME_FAILED_UNKNOWN = "RENAME_FAILED_UNKNOWN";
    public static final String DELETE_FAILED_UNKNOWN = "DELETE_FAILED_UNKNOWN";
    public static final String ENUM_FAILED_UNKNOWN = "ENUM_FAILED_UNKNOWN";

    public static final String TREE_DELETED = "TREE_DELETED";
    public static final String TREE_NOT_FOUND = "TREE_NOT_FOUND";
    public static final String TREE_UPDATED = "TREE_UPDATED";

    public static final String DOWNLOAD_QUEUED = "DOWNLOAD_QUEUED";
    public static final String DOWNLOAD_COMPLETE = "DOWNLOAD_COMPLETE";
    public static final String DOWNLOAD_PROGRESS = "DOWNLOAD_PROGRESS";
    public static final String DOWNLOAD_CANCELLED = "DOWNLOAD_CANCELLED";
    public static final String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    public static final String DOWNLOAD_FAILED_UNKNOWN = "DOWNLOAD_FAILED_UNKNOWN" ;
    public static final String DOWNLOAD_FAILED_PERMISSION = "DOWNLOAD_FAILED_PERMISSION";
    public static final String DOWNLOAD_FAILED_NET = "DOWNLOAD_FAILED_NET";
    public static final String DOWNLOAD_FAILED_NOT_FOUND = "DOWNLOAD_FAILED_NOT_FOUND";
    public static final String DOWNLOAD_FAILED_503 = "DOWNLOAD_FAILED_503";

    public static final String UPLOAD_CANCELLED = "UPLOAD_CANCELLED";

    public static final String MENU_TOGGLED = "MENU_TOGGLED";
    public static final String MENU_HELP_FEEDBACK = "MENU_HELP_FEEDBACK";
    public static final String ACTION_ADD_HERE = "ACTION_ADD_HERE";
    public static final String ACTION_FAILED_BUSY = "ACTION_FAILED_BUSY";
    public static final String ACTION_FAILED_NET = "ACTION_FAILED_NET";
    public static final String ACTION_FAILED_PERMISSION = "ACTION_FAILED_PERMISSION";
    public static final String ACTION_FAILED_INPUT = "ACTION_FAILED_INPUT";
    public static final String ACTION_FAILED_UNKNOWN = "ACTION_FAILED_UNKNOWN";



    public static final String MENU_RECENTLY_DOWNLOADED = "MENU_RECENTLY_DOWNLOADED";
    public static final String MENU_SHARED_LINKS = "MENU_SHARED_LINKS";
    public static final String MENU_SETTINGS = "MENU_SETTINGS";

    public static final String UPLOAD_FAILED_DNE = "UPLOAD_FAILED_DNE";

    public static final String UPLOAD_QUEUED = "UPLOAD_QUEUED";
    public static final String UPLOAD_PROGRESS = "UPLOAD_PROGRESS";
    public static final String UPLOAD_FAILED_UNKNOWN = "UPLOAD_FAILED_UNKNOWN";
    public static final String UPLOAD_FAILED_NET = "UPLOAD_FAILED_NET";
    public static final String UPLOAD_FAILED_BLANK = "UPLOAD_FAILED_BLANK";
    public static final String UPLOAD_FAILED_PERMISSION = "UPLOAD_FAILED_PERMISSION";
    public static final String UPLOAD_COMPLETE = "UPLOAD_COMPLETE";
    public static final String SESSION_TERMINATED = "SESSION_TERMINATED";
    public static final String NAVIGATE_TO = "NAVIGATE_TO";

    /**
     * Both managers are built in onCreate, so the getters return null before then.
     */
    private JobManager bgJobManager;
    private JobManager fgJobManager;

    private String location;
    /**
     * Null-safe: returns false until updateLocation has stored a non-null id, and a null treeId
     * never matches.
     */
    public boolean locationAtTreeId(String treeId){
        return (location != null && location.equals(treeId));
    }

    public void updateLocation(String newTreeId){
        this.location = newTreeId;
    }

    /**
     * Saved in the constructor rather than in onCreate, so getInstance and getContext work from
     * the moment the framework instantiates the Application.
     */
    private static App instance;
    public App(){
        instance = this;
    }
    public static App getInstance(){
        return instance;
    }
    public static Context getContext(){
        return instance;
    }

    /**
     * The job managers are configured here, not in the constructor, because their builders need
     * this as a working Context, which an Application only has once its base context is attached
     * before onCreate.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        configureBackgroundJobManager();
        configureActiveJobManager();

        StorageUtils.reloadState();
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE and returns true only for PERMISSION_GRANTED; any other
     * result, including denial, gives false.
     */
    public static boolean hasStoragePermissions() {
        int permissionCheck = ContextCompat.checkSelfPermission(App.getContext(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        boolean granted = false;
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            granted = true;
            Log.d("VXA", "Permission to use external storage has been granted");
        }

        return granted;
    }
    /**
     * The user's answer arrives in the activity's onRequestPermissionsResult with
     * REQUEST_PERMISSION_RESULT_STORAGE as the request code.
     */
    public static void requestStoragePermissions(Activity activity){
        ActivityCompat.requestPermissions(activity, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_PERMISSION_RESULT_STORAGE);
    }

    /**
     * Returns -1 when the folder is not cached; otherwise the latest creation or modification time
     * among the folder and its direct children (not deeper levels). Example: folder modified 100
     * and created 50, children (modified 120, created 90) and (modified 80, created 130) gives
     * 130.
     */
    public static long getMaxTime(String treeId){
        Metadata staleView = mdCache.get(treeId);
        if (staleView == null){
            return -1;
        }
        long since = Math.max(staleView.modificationTime, staleView.creationTime);
        for (Metadata md: staleView.children){
            if (md.modificationTime > since){
                since = md.modificationTime;
            }
            if (md.creationTime > since){
                since = md.creationTime;
            }
        }

        return since;
    }

    /**
     * Assumes the file was downloaded under the download folder with the name
     * StorageUtils.buildFilename produces for this metadata; the MIME type is looked up from that
     * name's extension.
     */
    public static void openFile(Metadata md, Activity activity){

        File downloadedFile = new File(StorageUtils.getDownloadFolder().getAbsolutePath(), StorageUtils.buildFilename(md));

        // Lower-cased with Locale.ENGLISH so an extension such as "PDF" still maps to a MIME type,
        // and so locale-specific case rules (such as Turkish dotted I) cannot change the letters.
        String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(downloadedFile).toString()).toLowerCase(Locale.ENGLISH);
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);

        if (mimeType == null){
            mimeType = "*/*";
        }
        try {
            // The authority string must match the FileProvider declared in the manifest, and the
            // file must lie in a path it exposes, or this call throws and the catch below shows
            // the toast.
            Uri contentUri = FileProvider.getUriForFile(App.getContext(), "com.quaberio.fileprovider", downloadedFile);
            Log.d("VXA", "From fileprovider: " + contentUri.toString());
            Intent viewIntent = new Intent(android.content.Intent.ACTION_VIEW);

            viewIntent.setDataAndType(contentUri, mimeType);
            // Grants the receiving app access to the content URI, which it could not open
            // otherwise.
            viewIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            viewIntent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            activity.startActivity(viewIntent);
        } catch (Exception e){
            e.printStackTrace();
            App.makeToast(App.getContext().getResources().getString(R.string.no_app_found));
        }

    }

    /**
     * Shows one UploadRenameDialog per locally modified file, all under the same tag on the
     * activity's fragment manager, so several changed files give several stacked dialogs.
     */
    public static void promptOnModified(AppCompatActivity activity){
        List<Metadata> mdChanged = StorageUtils.sanitizeAndGetModifiedLocalFiles();

        for (Metadata md: mdChanged){
            File file = StorageUtils.getLocalFile(md);
            Uri myUri = Uri.fromFile(file);
            DialogFragment uploadRenameDialog = new UploadRenameDialog(md, myUri);
            uploadRenameDialog.show(activity.getSupportFragmentManager(), "tag");
        }
    }

    /**
     * Background queue: no consumer threads while idle (minimum 0), up to three running at once,
     * loadFactor 1 so a consumer is added for each waiting job up to that limit, and idle
     * consumers stop after 15 seconds.
     */
    private void configureBackgroundJobManager() {
        Configuration bgConfiguration = new Configuration.Builder(this)
                .customLogger(new CustomLogger() {
                    private static final String TAG = "ct-jobs-bg";
                    @Override
                    public boolean isDebugEnabled() {
                        // Always true, so every debug message from the queue is logged under the
                        // TAG below.
                        return true;
                    }

                    @Override
                    public void d(String text, Object... args) {
                        // The queue passes printf-style text with its arguments, so formatting
                        // happens only here, when the message is logged.
                        Log.d(TAG, String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        Log.e(TAG, String.format(text, args), t);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        Log.e(TAG, String.format(text, args));
                    }
                })
                .minConsumerCount(0)
                .maxConsumerCount(3)//up to 3 consumers at a time
                .loadFactor(1)
                .consumerKeepAlive(15)
                .build();
        bgJobManager = new JobManager(this, bgConfiguration);
    }

    /**
     * Active queue: a single consumer, so jobs here run one at a time; it keeps no idle thread and
     * lets its consumer stop after 10 seconds without work.
     */
    private void configureActiveJobManager(){
        Configuration fgConfiguration = new Configuration.Builder(this)
                .customLogger(new CustomLogger() {
                    private static final String TAG = "ct-jobs-fg";
                    @Override
                    public boolean isDebugEnabled() {
                        return true;
                    }

                    @Override
                    public void d(String text, Object... args) {
                        Log.d(TAG, String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        Log.e(TAG, String.format(text, args), t);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        Log.e(TAG, String.format(text, args));
                    }
                })
                .minConsumerCount(0)
                .maxConsumerCount(1)//up to 1 consumers at a time
                .loadFactor(1)
                .consumerKeepAlive(10)
                .build();
        fgJobManager = new JobManager(this, fgConfiguration);
    }
    public JobManager getBackgroundJobManager() {
        return bgJobManager;
    }
    public JobManager getActiveJobManager() {
        return fgJobManager;
    }


    static long    lastActiveTime = 0;
    static long    lockOutTime = 0;
    /**
     * Milliseconds since the Unix epoch, from the device clock.
     */
    public static long getTimeNow(){
        return new Date().getTime();
    }


    /**
     * Items for the navigation drawer, rebuilt in full by buildPanel.
     */
    public static List<PaneItem>   drawerItems     = new ArrayList<>();
    /**
     * Clears first so repeated calls never duplicate entries. The fixed entries number nine, plus
     * one per drive; with two drives the panel has 11 items, in the order profile, recently
     * downloaded, shared by me, the drives, help, settings and logout, with argument-less
     * PaneItems between the groups.
     */
    public static void buildPanel(){
        Log.d("VXA", "Build panel was called");
        drawerItems.clear();
        drawerItems.add(new PaneItem("Profile", "profile", user));
        drawerItems.add(new PaneItem());
        drawerItems.add(new PaneItem("Recently downloaded", "recentlydownloaded", null));
        drawerItems.add(new PaneItem("Shared by me", "sharedbyme", null));
        drawerItems.add(new PaneItem());

        // Just in case
        if (driveList == null){
            // Tries to repopulate driveList from storage; if it is still null afterwards only the
            // fixed entries are added and a log line records it.
            StorageUtils.reloadState();
        }

        if (driveList != null &&
                driveList.size() > 0){
            for (Drive drive : driveList) {
                drawerItems.add(new PaneItem(drive.name, "drive", drive));
            }
        } else if (driveList == null) {
            Log.d("VXA", "driveList is null on buildPanel");
        } else{
            Log.d("VXA", "driveList is empty on buildPanel");
        }

        drawerItems.add(new PaneItem());
        drawerItems.add(new PaneItem("Help & Feedback", "feedback", null));
        drawerItems.add(new PaneItem("Settings", "settings", null));
        drawerItems.add(new PaneItem("Logout", "logout", null));

        Log.d("VXA", "Panel has " + drawerItems.size());
    }

    /**
     * Uses the application context, so a toast can be shown without an activity; like any Toast it
     * needs a thread with a Looper, normally the main thread.
     */
    public static void makeToast(String message){
        Toast.makeText(App.getContext(), message, Toast.LENGTH_SHORT).show();
    }
    public static void makeToastLong(String message){
        Toast.makeText(App.getContext(), message, Toast.LENGTH_LONG).show();
    }

    /**
     * Broadcasts first so open screens can react before state is cleared. If the session expired
     * and a company is still known, the company is kept and LoginActivity opens; any other case
     * clears the company too and opens PreloginActivity.
     */
    public static void terminate(boolean expired){
        Intent sessionTerminated = new Intent(App.SESSION_TERMINATED);
        sessionTerminated.putExtra("expired", expired);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(sessionTerminated);
        Log.d("VXA", "Session terminated fired");

        if (expired && company != null){
            // Don't reset company
            App.reset(false);
            Log.d("VXA", "Login activity started");

            Intent intent = new Intent(App.getContext(), LoginActivity.class);
            // FLAG_ACTIVITY_NEW_TASK is needed because the start comes from the application
            // context, not an activity; CLEAR_TOP with SINGLE_TOP reuses an existing instance and
            // drops the screens above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
            Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            getContext().startActivity(intent);

        }else {
            App.reset(true);
            Intent intent = new Intent(App.getContext(), PreloginActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            App.getContext().startActivity(intent);
        }
    }
    /**
     * Empties both job queues and clears the active user; the static maps, queues and cache in
     * this class are left untouched.
     */
    public static void reset(boolean clearCompany){
        Log.d("VXA", "Clearing all active variables and jobs");
        App.getInstance().getActiveJobManager().clear();
        App.getInstance().getBackgroundJobManager().clear();
        AuthUtils.clearActiveUser();
        if (clearCompany){
            StorageUtils.clearCompany();
        }
        Log.d("VXA", "Vars cleared");
    }

    public static           ArrayList<Metadata>         downloadedTrees = null;
    public static           List<SharedLink>            sharedLinkList  = null;
    public static           List<String> favoritesNameList = new ArrayList<>(); // Filenames cached

    /**
     * Status maps keyed by tree id or by upload bundle string; -1 means queued and not yet
     * started, as set by the fire methods below.
     */
    public static  final Map<String, List<GuestInvitation>> treeIdGuestInvitations = new HashMap<>();
    public static  final Map<String, Integer>               treeIdDownloadStatus = new HashMap<>();
    public static  final Map<String, Integer>               bundleUploadStatus = new HashMap<>();

    public static void fireDownloadQueuedIntent(String treeId){
        // Sets the status before broadcasting, so a receiver that reads the map on the broadcast
        // already sees -1; a repeated call resets an existing entry to -1.
        treeIdDownloadStatus.put(treeId, -1);
        Intent downloadQueued = new Intent(App.DOWNLOAD_QUEUED);
        downloadQueued.putExtra("treeId", treeId);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(downloadQueued);
    }
    public static void fireUploadQueuedIntent(String item){
        // Keyed by UploadBundle.toString(), so a receiver must look the bundle up by that same
        // string.
        bundleUploadStatus.put(item, -1);
        Intent uploadQueued = new Intent(App.UPLOAD_QUEUED);
        uploadQueued.putExtra("item", item);
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(uploadQueued);
    }


    public static LocalItemBundle obsItem = null;
    public static Map<String, Metadata> localForest = new HashMap<>();
    public static Map<String, Metadata> localLeaves = new HashMap<>();
    public static LinkedBlockingDeque<Tree> downloadQueue = new LinkedBlockingDeque<>();
    public static Map<String, Integer> downloadStatus = new HashMap<>();
    public static LinkedBlockingDeque<UploadBundle> uploadQueue = new LinkedBlockingDeque<>();
    public static Map<UploadBundle, Integer> uploadStatus = new HashMap<>();


    public static void queueDownload(Metadata tree, boolean inForeground){
        // Fires the queued broadcast for every request, even one answered at once as already
        // downloaded below.
        fireDownloadQueuedIntent(tree.treeId);
        Metadata oldTree = App.localLeaves.get(tree.treeId);

        // A local copy at least as new wins: equal times count as current, so local 500 and
        // incoming 500 goes to DOWNLOAD_COMPLETE with no job, while incoming 600 takes the
        // download branch.
        if (oldTree != null && tree.modificationTime <= oldTree.modificationTime){
            // Drops the -1 mark set above, so the item does not stay shown as queued.
            App.treeIdDownloadStatus.remove(tree.treeId);
            Log.d("VXA", "already downloaded");
            Intent downloadComplete = new Intent(App.DOWNLOAD_COMPLETE);
            downloadComplete.putExtra("treeId", tree.treeId);
            downloadComplete.putExtra("name", tree.name);
            LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(downloadComplete);
        } else {
            // When an older local copy exists, the user is told a newer version is available and
            // the newer tree is downloaded over it. Foreground requests use the single-consumer
            // queue and others use the background queue.
            if (oldTree != null) {
                App.makeToast(App.getContext().getResources().getString(R.string.newer_version_available));
                if (inForeground) {
                    Log.d("VXA", "Added download job");
                    App.getInstance().getActiveJobManager().addJobInBackground(new NetDownloadJob(tree));
                } else {
                    App.getInstance().getBackgroundJobManager().addJobInBackground(new NetDownloadJob(tree));
                }
            } else {
                if (inForeground) {
                    Log.d("VXA", "Added download job");
                    App.getInstance().getActiveJobManager().addJobInBackground(new NetDownloadJob(tree));
                } else {
                    App.getInstance().getBackgroundJobManager().addJobInBackground(new NetDownloadJob(tree));
                }
            }
        }
    }

    public static void unqueueDownload(Metadata tree){
        try {
            // Removes the status only while it is still -1 (queued, not started), so an
            // in-progress value stays; a tree with no entry makes the unboxing throw, which the
            // empty catch absorbs so the cancel broadcast still goes out.
            if (App.treeIdDownloadStatus.get(tree.treeId) == -1) {
                App.treeIdDownloadStatus.remove(tree.treeId);
            }
        } catch (Exception e){
        }
        Log.d("VXA", "Download cancelled fired: " + tree.treeId);
        // Only broadcasts; no job is removed from either queue here.
        Intent downloadCancelled = new Intent(App.DOWNLOAD_CANCELLED);
        downloadCancelled.putExtra("treeId", tree.treeId);
        downloadCancelled.putExtra("name", tree.name);
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(downloadCancelled);
    }

    /**
     * A negative progress shows an indeterminate bar; otherwise a 0 to 100 bar, so 45 draws 45%.
     * Using ub.jid as the notification id makes each update replace the previous notification for
     * the same upload.
     */
    public static void updateSystemUploadNotification(UploadBundle ub, int progress) {
        NotificationManager mNotificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getContext())
                .setSmallIcon(R.drawable.ic_file_upload_grey600_18dp)
                .setContentTitle("Uploading " + ub.filename);
        if (progress < 0){
            mBuilder.setProgress(0, 0, true);
        }else {
            mBuilder.setProgress(100, progress, false);
        }
        mNotificationManager.notify(ub.jid, mBuilder.build());
    }
    /**
     * Shares the notification id with the progress overload, so this replaces that upload's
     * progress bar with a titled message.
     */
    public static void updateSystemUploadNotification(UploadBundle ub, String message){
        NotificationManager mNotificationManager = (NotificationManager) App.getContext().getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(App.getContext())
                .setSmallIcon(R.drawable.ic_file_upload_grey600_18dp)
                .setContentTitle(ub.filename + "")
                .setContentText(message);
        mNotificationManager.notify(ub.jid, mBuilder.build());
    }
    public static boolean queueUpload(UploadBundle uploadTask){
        // Marked queued before the job is added, so the mark cannot overwrite the job's own status.
        App.fireUploadQueuedIntent(uploadTask.toString());
        // The job is added even without a connection; the return value and toast only tell the
        // caller that the upload will happen later, and the job stays queued.
        App.getInstance().getActiveJobManager().addJobInBackground(new NetUploadJob(uploadTask));
        boolean validCall = App.hasNetworkConnectivity();
        if (!validCall){
            App.makeToast(App.getContext().getResources().getString(R.string.note_upload_later));
        }
        return validCall;
    }

    public static void unqueueUpload(UploadBundle uploadTask){
        Intent upCancelled = new Intent(App.UPLOAD_CANCELLED);
        // Receivers identify the cancelled bundle by hashCode, so they must compute it from the
        // same bundle; bundleUploadStatus is not changed here.
        upCancelled.putExtra("hashcode", uploadTask.hashCode());
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(upCancelled);
        Log.d("VXA", "Broadcasting up cancelled");
    }

    public static boolean hasNetworkConnectivity(){
        ConnectivityManager conMgr = (ConnectivityManager) App.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // getActiveNetworkInfo returns null when there is no default network, which counts as
        // offline like a network that is not connected.
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        if (netInfo == null || !netInfo.isConnected()){
            Log.d("VXA","No internets");
            return false;
        }
        return true;
    }

    public static void showFileUploadDialog(Fragment fragment){
        Intent target = FileUtils.createGetContentIntent();
        // The chooser wraps the get-content intent; the picked item arrives in the fragment's
        // onActivityResult with request code FILE_UPLOAD.
        Intent intent = Intent.createChooser(target, "Select a file");
        fragment.startActivityForResult(intent, App.FILE_UPLOAD);
    }

    public static void showCameraDialog(Fragment fragment){

        // Without storage permission this only asks for it and opens no camera, so the user must
        // start the action again after granting.
        if (!App.hasStoragePermissions()){
            App.makeToast("Quaberio needs permission to access photos");
            App.requestStoragePermissions(fragment.getActivity());
        } else{
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // The camera app writes the full-size photo to the external temp image given by this
            // URI instead of returning a thumbnail.
            Uri fileUri = Uri.fromFile(StorageUtils.getExternalTempImage());
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
            Log.d("VXA", "fileUri: " + fileUri);
            // Ensure that there's a camera activity to handle the intent
            if (takePictureIntent.resolveActivity(fragment.getActivity().getPackageManager()) != null) {
                fragment.startActivityForResult(takePictureIntent, App.FILE_UPLOAD_CAMERA);
            }
        }
    }
}
