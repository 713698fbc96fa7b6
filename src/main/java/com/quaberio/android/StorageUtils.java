/*
 * Persists the app's state as Gson JSON strings in the private "App" SharedPreferences and mirrors
 * it in static fields on App: company, user, session, drive list, per-tree metadata and the list
 * of downloaded files. Most update methods set the in-memory field and commit the matching
 * preference together, and reloadState rebuilds the fields from those preferences. The
 * download-list methods call reloadState first whenever App.localLeaves or App.downloadedTrees is
 * null. Downloaded files live in the internal files directory, one folder per treeId, with
 * canonical path checks keeping them inside it. Adding, removing, replacing, clearing and
 * migrating downloads announce the change with a local "TREE_UPDATED" broadcast.
 */
package com.quaberio.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.quaberio.android.network.model.Company;
import com.quaberio.android.network.model.Drive;
import com.quaberio.android.network.model.Metadata;
import com.quaberio.android.network.model.Session;
import com.quaberio.android.network.model.Tree;
import com.quaberio.android.network.model.User;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Handle local file storage for the app.
 */
public class StorageUtils {

    /**
     * Size in bytes of the filesystem holding the download folder. API 18 and later use the long
     * getters.
     */
    public static long getTotalMemory() {
        StatFs stat = new StatFs(getDownloadFolder().getAbsolutePath());

        // Total bytes = block count * block size
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return (stat.getBlockCountLong() * stat.getBlockSizeLong());
        } else {
            // Each int is widened before multiplying, so 2,000,000 blocks of 4096 bytes gives
            // 8,192,000,000 instead of overflowing int arithmetic.
            return ((long)stat.getBlockCount() * (long)stat.getBlockSize());
        }

    }


    /**
     * Bytes the app can still use on the same filesystem. It counts available blocks rather than
     * free blocks, so blocks reserved for the system are excluded.
     */
    public static long getFreeMemory() {
        StatFs stat = new StatFs(getDownloadFolder().getAbsolutePath());

        // Free bytes = available block count * block size
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
            return (stat.getAvailableBlocksLong() * stat.getBlockSizeLong());
        } else {
            return ((long)stat.getAvailableBlocks() * (long)stat.getBlockSize());
        }

    }

    // Erase all user information from SharedPreferences
    public static void clearUser() {
        App.user = null;
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // An empty string works as "no user" because reloadState treats "" as absent and sets
        // App.user to null.
        editor.putString("user", "");
        editor.commit();
    }



    // Erase all Company information from SharedPreferences
    public static void clearCompany() {
        App.company = null;
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // As with clearUser, reloadState reads "" back as no company.
        editor.putString("company", "");
        editor.commit();
    }

    // Erase all treemap information from SharedPreferences and localForest
    public static void clearMap() {
        Log.d("VXA", "Evicting cache");
        // Both in-memory stores are emptied along with the preferences. Otherwise getMetadata,
        // which checks mdCache before the preferences, could keep returning entries for trees that
        // are gone.
        App.mdCache.evictAll();
        App.localForest.clear();
        App.driveList = null;

        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("driveList", "");
        editor.putString("metadata", "");
        // Each tree's metadata has its own key, "metadata" plus the treeId.
        for (String key : settings.getAll().keySet()) {
            if (key.startsWith("metadata")) {
                editor.remove(key);
            }
        }
        editor.commit();
    }

    /**
     * Null is mapped to "ROOT", the same key setMetadata uses for a null treeId. A hit in the
     * preferences is not put back into mdCache, so later calls parse the JSON again. The result is
     * null when neither store has the tree, including after clearMap has run.
     */
    public static Metadata getMetadata(String treeId) {
        // turn null into ROOT
        treeId = (treeId == null) ? "ROOT" : treeId;

        Metadata md = App.mdCache.get(treeId);
        if (md == null) {

            SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
            Gson gson = new Gson();
            String json = settings.getString("metadata" + treeId, "");
            if (!json.equals("")) {

                md = gson.fromJson(json, Metadata.class);

            }
        }
        return md;
    }

    /**
     * The preference is always written. The cache changes only when updateCache is true; with
     * false, an older cached entry for this tree keeps winning in getMetadata.
     */
    public static void setMetadata(Metadata md, boolean updateCache) {

        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        Gson gson = new Gson();
        editor.putString("metadata" + ((md.treeId == null) ? "ROOT" : md.treeId), gson.toJson(md));
        editor.commit();
        if (updateCache) {
            App.mdCache.put((md.treeId == null) ? "ROOT" : md.treeId, md);
        }


    }

    /**
     * Walks parent links upward and prepends each name. For example, C "c" under B "b" under
     * root-less A "a" gives "a/b/c/". If the walk reaches an id with no metadata, the result gets
     * a ".../" prefix, such as ".../b/c/" when B's parent is unknown, or just ".../" for an
     * unknown treeId.
     */
    public static String lookupPathByTreeId(String treeId) {

        Log.d("VXA", "looking up treeId " + treeId);
        Metadata md;
        String currentId = treeId;
        String result = "";
        while ((md = getMetadata(currentId)) != null) {
            result = md.name + "/" + result;
            if (md.parentTreeId != null && !md.parentTreeId.isEmpty()) {
                currentId = md.parentTreeId;
            } else {
                return result;
            }
        }
        Log.d("VXA", "Looks like we've never seen this treeId: " + treeId);
        return ".../" + result;
    }

    // Erase all downloaded file metadata
    public static void clearLocalFiles() {
        // Drop the map in memory
        if (App.localLeaves != null) {
            App.localLeaves.clear();
        }

        // Drop the list in memory
        if (App.downloadedTrees != null) {
            App.downloadedTrees.clear();
        }

        // Delete from internal storage
        File dir = App.getContext().getFilesDir();
        // getDownloadFolder returns this same directory. File.delete removes only plain files and
        // empty folders here, and the recursive pass below removes the per-tree folders that
        // remain.
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                new File(dir, children[i]).delete();
            }
        }

        // Delete everything left in the download folder recursively
        {
            File downloadFolder = getDownloadFolder();
            if (downloadFolder.isDirectory()) {
                String[] children = downloadFolder.list();
                for (int i = 0; i < children.length; i++) {
                    deleteRecursive((new File(downloadFolder, children[i])));
                }
            }

        }

        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        // With "downloaded_md" blank, reloadState starts from a new empty downloadedTrees list.
        editor.putString("downloaded_md", "");
        editor.commit();
        // Receivers of the local "TREE_UPDATED" action get treeId "recentlydownloaded". Every
        // method here that changes the downloaded list sends this same intent.
        Intent intent = new Intent("TREE_UPDATED");
        intent.putExtra("treeId", "recentlydownloaded");
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    /**
     * Membership is by treeId key in App.localLeaves, which reloadState rebuilds from the saved
     * list when the map is null.
     */
    public static boolean treeAlreadyDownloaded(String treeId) {

        if (App.localLeaves == null) {
            // If App was killed, recover local file list from Preferences
            reloadState();
        }

        if (App.localLeaves.containsKey(treeId)) {
            return true;
        }
        return false;


    }

    public static void addDownloadedItem(Metadata md) {
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        SharedPreferences.Editor editor = settings.edit();
        if (App.localLeaves == null || App.downloadedTrees == null) {
            // If App was killed, recover local file list from Preferences
            reloadState();
        }

        // parentPath is resolved now from cached metadata, so it records the folder path known at
        // download time.
        md.parentPath = lookupPathByTreeId(md.parentTreeId);

        Log.d("VXA", "Parent Path: " + md.parentPath);
        // Add this item's metadata to localLeaves map
        App.localLeaves.put(md.treeId, md);

        // Add this item's metadata to downloadedTrees list
        App.downloadedTrees.remove(md);
        App.downloadedTrees.add(0, md);

        // Only the list is saved; reloadState rebuilds localLeaves from it keyed by treeId.
        editor.putString("downloaded_md", gson.toJson(App.downloadedTrees));
        editor.commit();

        Intent intent = new Intent("TREE_UPDATED");
        intent.putExtra("treeId", "recentlydownloaded");
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

    }

    /**
     * Drops the item from both in-memory stores, deletes its folder, then saves the shortened
     * list.
     */
    public static void removeLocalFile(String treeId) {
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        SharedPreferences.Editor editor = settings.edit();
        if (App.localLeaves == null || App.downloadedTrees == null) {
            // If App was killed, recover local file list from Preferences
            reloadState();
        }

        // Remove this item's metadata from localLeaves map
        App.localLeaves.remove(treeId);

        // Remove this item's metadata from downloadedTrees list
        for (int i = 0; i < App.downloadedTrees.size(); i++) {
            if (App.downloadedTrees.get(i).treeId.equals(treeId)) {
                App.downloadedTrees.remove(i);
                break;
            }
        }

        // Delete the item's folder from the download folder
        File dir = getDownloadFolder();
        if (dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                Log.d("VXA", "Looking: " + children[i]);
                // Only the folder named exactly treeId is deleted, matching the
                // one-folder-per-treeId layout from buildFileFolder.
                if (children[i].equals(treeId)) {
                    Log.d("VXA", "Deleting: " + children[i]);
                    deleteRecursive((new File(dir, children[i])));
                }
            }
        }


        editor.putString("downloaded_md", gson.toJson(App.downloadedTrees));
        editor.commit();

        Intent intent = new Intent("TREE_UPDATED");
        intent.putExtra("treeId", "recentlydownloaded");
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);
    }

    /**
     * Children are deleted before their directory because File.delete fails on a non-empty
     * directory.
     */
    private static void deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles()) {
                deleteRecursive(child);
            }
        }
        fileOrDirectory.delete();
    }

    /**
     * Replaces App.driveList and saves it under "driveList", which reloadState reads back as
     * ArrayList<Drive>.
     */
    public static void updateDrives(final List<Drive> driveList) {
        App.driveList = driveList;
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("driveList", gson.toJson(App.driveList));
        editor.commit();
    }

    /**
     * Replaces App.user and saves it under "user". On reload the value is kept only if
     * User.isValid() returns true.
     */
    public static void updateUser(final User user) {
        App.user = user;
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("user", gson.toJson(App.user));
        editor.commit();
    }

    /** We use this method to reload state from SharedPreferences
     * into the in-memory objects.
     */
    public static void reloadState() {

        //Load state from storage
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // The stored versionCode defaults to 0. It is rewritten only when it differs from the
        // installed one, and nothing else in this method depends on it.
        int oldVersionCode = settings.getInt("versionCode", 0);
        String companyJSON = settings.getString("company", "");
        String userJSON = settings.getString("user", "");
        String sessionJSON = settings.getString("session", "");
        String driveListJSON = settings.getString("driveList", "");
        String downloadedTreesJSON = settings.getString("downloaded_md", "");
        int versionCode = 0;
        try {
            PackageInfo pInfo = App.getContext().getPackageManager().getPackageInfo(App.getContext().getPackageName(), 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if(oldVersionCode!=versionCode) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putInt("versionCode",versionCode);
            editor.commit();
        }
        // Company and user are restored only when their JSON is non-empty and isValid() is true;
        // otherwise the field is null. The session is passed to AuthUtils.updateSession, with null
        // for a missing or invalid one.
        if (!companyJSON.equals("")) {
            App.company = gson.fromJson(companyJSON, Company.class);
            Log.d("VXA", "reloading companyJSON");
            if (!App.company.isValid()) {
                Log.d("VXA", "reloading companyJSON is invalid");
                App.company = null;
            }
        } else {
            Log.d("VXA", "reloading companyJSON is null");
            App.company = null;
        }
        if (!sessionJSON.equals("")) {
            Session session = gson.fromJson(sessionJSON, Session.class);
            if (session.isValid()) {
                Log.d("VXA", "reloading sessionJson is valid");
                AuthUtils.updateSession(session);
            } else {
                Log.d("VXA", "reloading sessionJson is invalid");
                AuthUtils.updateSession(null);
            }
        } else {
            Log.d("VXA", "reloading sessionJson is null");
            AuthUtils.updateSession(null);
        }
        if (!userJSON.equals("")) {
            App.user = gson.fromJson(userJSON, User.class);
            Log.d("VXA", "reloading userJSON");
            if (!App.user.isValid()) {
                Log.d("VXA", "reloading userJSON in invalid");
                App.user = null;
            }
        } else {
            Log.d("VXA", "reloading userJSON is null");
            App.user = null;
        }
        if (!driveListJSON.equals("")) {
            Log.d("VXA", "reloading driveListJSON");
            // The anonymous TypeToken subclass keeps the generic type ArrayList<Drive>, so Gson
            // builds Drive elements rather than untyped maps.
            Type listType = new TypeToken<ArrayList<Drive>>() {}.getType();

            App.driveList = gson.fromJson(driveListJSON, listType);
        } else {
            Log.d("VXA", "reloading driveListJSON is null");
            App.driveList = null;
        }


        if (!downloadedTreesJSON.equals("")) {
            Type listType = new TypeToken<ArrayList<Metadata>>() {}.getType();
            App.downloadedTrees = gson.fromJson(downloadedTreesJSON, listType);
            // An existing localLeaves map is added to, not replaced. When the JSON is empty,
            // downloadedTrees becomes a new empty list and localLeaves is left as it was.
            if (App.localLeaves == null) {
                App.localLeaves = new HashMap<String, Metadata>();
            }
            for (Metadata md : App.downloadedTrees) {
                App.localLeaves.put(md.treeId, md);
            }
        } else {
            App.downloadedTrees = new ArrayList<Metadata>();
        }

    }


    /**
     * Replaces App.company and saves it under "company" for reloadState.
     */
    public static void updateCompany(final Company company) {
        App.company = company;

        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("company", gson.toJson(App.company));
        editor.commit();
    }

    /**
     * Downloads share the app's internal files directory with any other internal files, which
     * clearLocalFiles empties as a whole.
     */
    public static File getDownloadFolder() {

        // Private internal storage

        return App.getContext().getFilesDir();
    }

    /**
     * Creates <filesDir>/<treeId>, or returns false when the canonical path falls outside the
     * download folder, as with treeId "../x". The mkdirs result is not checked, so true means the
     * path is inside the folder, not that it exists.
     */
    public static boolean buildFileFolder(Metadata md) {

        File dl = new File(getDownloadFolder(), md.treeId);
        if (!isInsideDownloadFolder(dl)) {
            Log.d("VXA", "Folder outside download folder: " + md.treeId);
            return false;
        }
        if (!dl.exists()) {
            dl.mkdirs();
            Log.d("VXA", "Folder created");
        } else {
            Log.d("VXA", "Folder already exists");
        }

        return true;
    }

    /**
     * Returns the path relative to the download folder, "treeId/name", and creates the folder as a
     * side effect. The name is returned even when buildFileFolder refused, and getLocalFile's own
     * check covers that case.
     */
    public static String buildFilename(Metadata md) {
        buildFileFolder(md);
        return md.treeId + "/" + md.name;
    }

    /**
     * The full path is checked again because the name can escape too; for example, name "../../x"
     * yields null.
     */
    public static File getLocalFile(Metadata md) {

        File f = new File(getDownloadFolder().getAbsolutePath(),
                buildFilename(md));
        if (!isInsideDownloadFolder(f)) {
            Log.d("VXA", "File outside download folder: " + md.treeId + "/" + md.name);
            return null;
        }
        return f;

    }

    /**
     * Canonical paths resolve ".." and symbolic links. Requiring a trailing separator keeps a
     * sibling such as ".../files2" from passing for ".../files". It also rejects the base itself,
     * so a treeId of "." returns false. Any IOException counts as outside.
     */
    private static boolean isInsideDownloadFolder(File f) {
        try {
            String base = getDownloadFolder().getCanonicalPath();
            String path = f.getCanonicalPath();
            return path.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    public static boolean externalStorageReady() {
        // Only a read-write mount returns true; MEDIA_MOUNTED_READ_ONLY and other states return
        // false.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            return true;
        }
        return false;
    }

    /**
     * Drops entries whose local file is missing or unsafe and returns entries whose file changed.
     * Changed entries stay in the list, and no broadcast is sent.
     */
    public static List<Metadata> sanitizeAndGetModifiedLocalFiles() {

        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        SharedPreferences.Editor editor = settings.edit();
        // Make sure all in-memory lists are filled and ready to go
        if (App.localLeaves == null || App.downloadedTrees == null) {
            // If App was killed, recover local file list from Preferences
            reloadState();
        }

        List<Metadata> mdChanged = new ArrayList<Metadata>();

        for (int i = 0; i < App.downloadedTrees.size(); i++) {
            Metadata d_md = App.downloadedTrees.get(i);
            // Called for its side effect of recreating the item's folder; getLocalFile calls it
            // again.
            buildFilename(d_md);
            File checkWatchedFile = getLocalFile(d_md);
            if (checkWatchedFile == null || !checkWatchedFile.exists()) {
                App.downloadedTrees.remove(i);
                App.localLeaves.remove(d_md.treeId);
                // Stay on this index, the next item has moved into it
                i--;
            } else {
                Log.d("VXA", "Checking Watched file: " + checkWatchedFile.getAbsolutePath());
                Log.d("VXA", "Checking File LM: " + checkWatchedFile.lastModified());
                Log.d("VXA", "Checking File SZ: " + checkWatchedFile.length());

                // For example, stored size 100 with the file now 120 bytes and lastModified 5000
                // is reported when ignoredUploadAt is 4000, and skipped when it is 6000.
                if (d_md.modificationTime != checkWatchedFile.lastModified() || d_md.size != checkWatchedFile.length()) {
                    if (d_md.ignoredUploadAt >= checkWatchedFile.lastModified()) {
                        Log.d("VXA", "Change ignored for " + d_md.name);
                        continue;
                    }
                    Log.d("VXA", "Change detected for " + d_md.name +
                            " lm " + d_md.modificationTime +
                            " sz " + d_md.size);
                    mdChanged.add(d_md);
                }
            }
        }

        // Commit any changes to memory as well as SharedPrefs;
        editor.putString("downloaded_md", gson.toJson(App.downloadedTrees));
        // Persists the entries removed above, so missing files are also gone after a reload.
        editor.commit();

        return mdChanged;
    }

    /**
     * Replaces the first entry with oldMd's treeId, or just adds newMd when none matches, and puts
     * newMd at the front.
     */
    public static void replaceLocalFile(Metadata oldMd, Metadata newMd) {
        if (App.localLeaves == null || App.downloadedTrees == null) {
            reloadState();
        }

        for (int i = 0; i < App.downloadedTrees.size(); i++) {
            Metadata d_md = App.downloadedTrees.get(i);
            if (d_md.treeId.equals(oldMd.treeId)) {
                App.downloadedTrees.remove(i);
                App.localLeaves.remove(oldMd.treeId);
                break;
            }
        }
        App.downloadedTrees.add(0, newMd);
        App.localLeaves.put(newMd.treeId, newMd);
        // getLocalFile creates newMd's folder first, so the rename has a destination directory.
        // The renameTo result is not checked.
        File oldFile = StorageUtils.getLocalFile(oldMd);
        File newFile = StorageUtils.getLocalFile(newMd);
        if (oldFile != null && newFile != null) {
            oldFile.renameTo(newFile);
        }

        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        Gson gson = new Gson();

        SharedPreferences.Editor editor = settings.edit();
        editor.putString("downloaded_md", gson.toJson(App.downloadedTrees));
        editor.commit();

        Intent intent = new Intent("TREE_UPDATED");
        intent.putExtra("treeId", "recentlydownloaded");
        LocalBroadcastManager.getInstance(App.getInstance()).sendBroadcast(intent);

    }

    public static ArrayList<Tree> filesToMigrate() {
        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        // Reads the list stored under the "downloaded" key as Tree objects. Gson returns null for
        // an empty string, which migrateFiles treats as nothing to migrate.
        String downloadedTreesJSON = settings.getString("downloaded", "");
        Type listType = new TypeToken<ArrayList<Tree>>() {}.getType();
        ArrayList<Tree> downloadedTrees = gson.fromJson(downloadedTreesJSON, listType);

        return downloadedTrees;
    }

    public static File getExternalImageDir() {
        // The "com.quaberio.android/images" folder under external storage is created on demand;
        // the mkdirs result is not checked.
        File pictureFolder = new File(Environment.getExternalStorageDirectory().toString()+"/com.quaberio.android/images/");
        // If folder doesn't exist, create it
        if (!pictureFolder.exists()) {
            pictureFolder.mkdirs();
        }
        return pictureFolder;
    }
    public static File getExternalTempImage() {
        // The name is fixed, so every call points to the same file and a new image replaces the
        // previous one.
        return new File(getExternalImageDir(), "Image.jpg");
    }

    /**
     * Returns false only when external storage is not mounted, leaving the "downloaded" key
     * untouched. Otherwise it returns true after trying every entry.
     */
    public static boolean migrateFiles() {
        ArrayList<Tree> downloadedTrees = filesToMigrate();
        if (downloadedTrees == null || downloadedTrees.size() == 0) {
            Log.d("VXA", "Nothing to migrate");
            return true;
        }
        ArrayList<Tree> failedToMigrate = new ArrayList<Tree>();
        if (!externalStorageReady()) {
            return false;
        }

        File externalFilesDir = App.getContext().getExternalFilesDir(null);

        for (Tree item : downloadedTrees) {
            Metadata md = new Metadata(item);
            // Each source is <externalFilesDir>/<treeId>/<name>. On success the source is deleted
            // and the item registered through addDownloadedItem.
            File migrateFile = new File(externalFilesDir, item.treeId + "/" + item.name);

            // getLocalFile creates the destination folder but returns null for an unsafe path.
            // copy then fails on the null file, catches the exception, and the item is counted as
            // failed.
            File localFile = getLocalFile(md);
            Log.d("VXA", "migrating: " + migrateFile.getAbsolutePath());
            App.makeToast("Migrating: " + migrateFile.getAbsolutePath());

            if (copy(migrateFile, localFile)) {
                addDownloadedItem(md);
                migrateFile.delete();

            } else {
                failedToMigrate.add(item);
            }
        }

        SharedPreferences settings = App.getContext().getSharedPreferences("App", Context.MODE_PRIVATE);
        Gson gson = new Gson();
        SharedPreferences.Editor editor;
        // Failed items are written back under "downloaded" so the next run retries only those.
        // When none fail, the key is removed and later runs find nothing.
        if (failedToMigrate.size()==0) {
            editor = settings.edit();
            editor.remove("downloaded");
            editor.commit();
        } else {
            editor = settings.edit();
            editor.putString("downloaded", gson.toJson(failedToMigrate));
            editor.commit();
        }


        Intent intent = new Intent("TREE_UPDATED");
        intent.putExtra("treeId", "recentlydownloaded");
        LocalBroadcastManager.getInstance(App.getContext()).sendBroadcast(intent);


        return true;
    }

    // Copy the contents of src into dst
    public static boolean copy(File src, File dst) {
        // The streams are declared outside the try so finally can close whichever one opened. For
        // example, if dst cannot be opened, the input stream is still closed.
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            // read returns -1 at end of stream. A 2500-byte file takes three passes, writing 1024,
            // 1024 and 452 bytes.
            while ((len = in.read(buf)) > 0) {
                out.write(buf, 0, len);
            }

            return true;

        } catch (Exception e) {
            e.printStackTrace();
            App.makeToast(""+e.getMessage());
            return false;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


}
