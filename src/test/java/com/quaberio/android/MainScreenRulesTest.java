/*
 * Checks the main screen's data rules without drawing the screen. It covers the drawer rows
 * App.buildPanel derives from App.driveList and the downloaded-file list in App.downloadedTrees,
 * including its order, its reload from preferences, removal, and the scan for changed local
 * copies. download() writes a file under the Campaigns folder and records it in the download list,
 * giving every test one setup path. StandIn.settle() runs before each test.
 */
package com.quaberio.android;

import com.quaberio.android.model.PaneItem;
import com.quaberio.android.network.model.Drive;
import com.quaberio.android.network.model.Metadata;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainScreenRulesTest {

    @Before
    public void setUp() {
        StandIn.settle();
    }

    /** A file of the Campaigns folder as NetDownloadJob leaves it: on disk and in the download list. */
    static Metadata download(String treeId, String name, String content) throws IOException {
        // Size and modification time are read back from the written file, so the stored record
        // matches the file as written; later writes in the tests change the file but not this
        // record.
        Metadata md = new Metadata();
        md.treeId = treeId;
        md.name = name;
        md.parentTreeId = "t-campaigns";
        md.isFile = true;
        File file = StorageUtils.getLocalFile(md);
        Files.write(file.toPath(), content.getBytes());
        md.size = file.length();
        md.modificationTime = file.lastModified();
        md.downloadTime = App.getTimeNow();
        StorageUtils.addDownloadedItem(md);
        return md;
    }

    private static List<String> types() {
        List<String> types = new ArrayList<>();
        for (PaneItem item : App.drawerItems) {
            types.add(item.type);
        }
        return types;
    }

    private static List<String> downloadedIds() {
        List<String> ids = new ArrayList<>();
        for (Metadata md : App.downloadedTrees) {
            ids.add(md.treeId);
        }
        return ids;
    }

    @Test
    public void panelHasFixedRowsAroundOneRowPerDrive() {
        App.driveList = new Gson().fromJson("[{id:'d-1',treeId:'t-1',name:'One'},{id:'d-2',treeId:'t-2',name:'Two'}]",
                new TypeToken<ArrayList<Drive>>() {}.getType());
        App.buildPanel();
        // The empty types are the separator rows between the fixed groups and the drives. With two
        // drives, index 6 is the second drive row, whose obj is the Drive object itself.
        assertEquals(Arrays.asList("profile", "", "recentlydownloaded", "sharedbyme", "", "drive", "drive", "",
                "feedback", "settings", "logout"), types());
        assertSame(App.driveList.get(1), App.drawerItems.get(6).obj);

        // No drives stored either: every other row stays.
        App.driveList = null;
        // With driveList null only the drive rows go; both separators around them stay, leaving
        // two empty rows side by side.
        App.buildPanel();
        assertEquals(Arrays.asList("profile", "", "recentlydownloaded", "sharedbyme", "", "",
                "feedback", "settings", "logout"), types());
    }

    @Test
    public void downloadsAreKeptNewestFirstAcrossRestartsUntilRemoved() throws IOException {
        StorageUtils.setMetadata(new Metadata("t-campaigns", null, "d-marketing", "Campaigns"), false);
        Metadata plan = download("t-plan", "plan.txt", "plan");
        download("t-draft", ".draft.txt", "draft");
        // Downloading t-plan again moves it to the front instead of adding a second entry, so the
        // list still has two ids, newest first.
        download("t-plan", "plan.txt", "plan");
        assertEquals(Arrays.asList("t-plan", "t-draft"), downloadedIds());
        // parentPath is derived from the Campaigns metadata stored above, ending with a slash.
        assertEquals("Campaigns/", plan.parentPath);

        // A killed app reads the list back from preferences.
        App.downloadedTrees = null;
        App.localLeaves.clear();
        StorageUtils.reloadState();
        assertEquals(Arrays.asList("t-plan", "t-draft"), downloadedIds());
        assertTrue(StorageUtils.treeAlreadyDownloaded("t-plan"));

        File file = StorageUtils.getLocalFile(plan);
        StorageUtils.removeLocalFile("t-plan");
        assertFalse(file.exists());
        assertFalse(StorageUtils.treeAlreadyDownloaded("t-plan"));
        assertEquals(Arrays.asList("t-draft"), downloadedIds());
    }

    @Test
    public void changedLocalCopiesAreReportedUnlessIgnoredAndMissingOnesDropped() throws IOException {
        download("t-same", "same.txt", "same");
        Metadata edited = download("t-edited", "edited.txt", "old");
        Metadata ignored = download("t-ignored", "ignored.txt", "old");
        Metadata gone = download("t-gone", "gone.txt", "gone");

        Files.write(StorageUtils.getLocalFile(edited).toPath(), "edited".getBytes());
        File ignoredFile = StorageUtils.getLocalFile(ignored);
        Files.write(ignoredFile.toPath(), "edited".getBytes());
        ignored.ignoredUploadAt = ignoredFile.lastModified();
        StorageUtils.getLocalFile(gone).delete();

        // Only the edited file is expected back: the ignored one was changed, but its
        // ignoredUploadAt equals its new modification time. The deleted one is dropped from the
        // list, and the rest keep newest-first order, the reverse of download order.
        List<Metadata> changed = StorageUtils.sanitizeAndGetModifiedLocalFiles();
        assertEquals(1, changed.size());
        assertSame(edited, changed.get(0));
        assertEquals(Arrays.asList("t-ignored", "t-edited", "t-same"), downloadedIds());
        assertFalse(StorageUtils.treeAlreadyDownloaded("t-gone"));
    }
}
