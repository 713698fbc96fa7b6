/*
 * Checks the model and utility rules the screens rely on: Company URLs and validity, Session
 * expiry, when a SharedLink counts as inactive, and building Metadata from an enumeration. It also
 * covers stored metadata and local file paths, the newest time in a cached folder, file-name
 * checks and UploadBundle equality. Objects come from lenient JSON through Gson or from
 * constructors, and StandIn.settle() resets state before each test.
 */
package com.quaberio.android;

import android.net.Uri;

import com.google.gson.Gson;
import com.quaberio.android.model.UploadBundle;
import com.quaberio.android.network.model.Company;
import com.quaberio.android.network.model.ExtendedEnumerate;
import com.quaberio.android.network.model.Metadata;
import com.quaberio.android.network.model.Session;
import com.quaberio.android.network.model.SharedLink;
import com.quaberio.android.network.model.SharedLinkActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    @Before
    public void setUp() {
        StandIn.settle();
    }

    private final Gson gson = new Gson();

    @Test
    public void companyAndSessionRules() {
        // useSSL "1" gives an https URL and "0" gives http, with uri and port kept as given;
        // clearing logo makes the company fail isValid().
        Company company = gson.fromJson("{alias:'acme',companyId:'c',logo:'l',uri:'files.acme',port:'443',useSSL:'1'}", Company.class);
        assertTrue(company.isValid());
        assertEquals("https://files.acme:443", company.getURL());
        company.useSSL = "0";
        assertEquals("http://files.acme:443", company.getURL());
        company.logo = null;
        assertFalse(company.isValid());

        Session session = gson.fromJson("{access_token:'a',refresh_token:'r',expires_in:3600}", Session.class);
        AuthUtils.updateSession(session);
        // expires_at is set from the current time in seconds plus expires_in, here now + 3600; the
        // delta of 2 allows for seconds passing during the test.
        assertEquals(System.currentTimeMillis() / 1000 + 3600, session.expires_at, 2);
        assertFalse(session.isExpired());
        session.expires_at = System.currentTimeMillis() / 1000 - 1;
        assertTrue(session.isExpired());
        session.expires_in = 0;
        // With expires_in 0 the session is not reported expired, even though expires_at is already
        // past.
        assertFalse(session.isExpired());
        session.refresh_token = null;
        // A session without a refresh token is expected to fail isValid().
        assertFalse(session.isValid());
    }

    @Test
    public void sharedLinkIsInactiveWhenDisabledExpiredOrUsedUp() {
        // One download against a quota of 2 leaves the link active. A second download uses it up,
        // a quota of 0 removes the limit, expiresAt 0 means no expiry while a past time makes the
        // link inactive, and disabled alone is enough.
        SharedLink link = gson.fromJson("{linkId:'k',quota:2,downloads:[{}],expiresAt:0}", SharedLink.class);
        assertFalse(link.isInactive());
        assertTrue(link.getURL().endsWith("/k"));
        link.setDownloads(Arrays.asList(new SharedLinkActivity(), new SharedLinkActivity()));
        assertTrue(link.isInactive());
        link.setQuota(0);
        assertFalse(link.isInactive());
        link.setExpiresAt(App.getTimeNow() - 1);
        assertTrue(link.isInactive());
        link.setExpiresAt(0);
        link.setDisabled(true);
        assertTrue(link.isInactive());
    }

    @Test
    public void metadataFromAnEnumeration() {
        ExtendedEnumerate top = gson.fromJson("{name:'Campaigns',path:[['Marketing','t-m'],['Campaigns','t-c']],"
                + "forest:[{treeId:'t-p',parentId:'t-c',name:'plan.txt',folder:false,size:5,modificationTime:7},"
                + "{treeId:'t-y',parentId:'t-c',name:'2026',folder:true}]}", ExtendedEnumerate.class);
        // treeId comes from the last path entry. With two entries, Marketing then Campaigns, the
        // folder gets no parent; once a third entry is added, the second-to-last entry, t-c,
        // becomes the parent.
        Metadata md = new Metadata(top);
        assertEquals("t-c", md.treeId);
        assertNull(md.parentTreeId);
        assertEquals(2, md.children.size());
        assertTrue(md.children.get(0).isFile);
        assertEquals(5, md.children.get(0).size);
        // folder:false maps to isFile, and size and modificationTime are copied from the forest
        // entry.
        assertEquals(Long.valueOf(7), md.children.get(0).modificationTime);
        assertTrue(md.children.get(1).isFolder);

        top.path.add(Arrays.asList("2026", "t-y"));
        assertEquals("t-c", new Metadata(top).parentTreeId);

        // A leading dot and the name Thumbs.db both count as hidden, while an ordinary name does
        // not.
        assertTrue(new Metadata("t", null, null, ".draft.txt").isHidden());
        assertTrue(new Metadata("t", null, null, "Thumbs.db").isHidden());
        assertFalse(new Metadata("t", null, null, "plan.txt").isHidden());
    }

    @Test
    public void storedMetadataAndPaths() {
        Metadata drive = new Metadata("t-m", null, "d", "Marketing");
        Metadata folder = new Metadata("t-c", "t-m", "d", "Campaigns");
        StorageUtils.setMetadata(drive, false);
        StorageUtils.setMetadata(folder, true);
        // Evicting the cache forces getMetadata to read back what setMetadata stored. The path
        // joins names from the drive down with trailing slashes, and an unknown id gives ".../".
        App.mdCache.evictAll();
        assertEquals("Campaigns", StorageUtils.getMetadata("t-c").name);
        assertEquals("Marketing/Campaigns/", StorageUtils.lookupPathByTreeId("t-c"));
        assertEquals(".../", StorageUtils.lookupPathByTreeId("t-unknown"));

        Metadata root = new Metadata();
        root.name = "top";
        // A record with no treeId is stored as the one getMetadata(null) returns.
        StorageUtils.setMetadata(root, false);
        assertEquals("top", StorageUtils.getMetadata(null).name);

        // A name that climbs out with "../" yields no file, while an ordinary name lands at
        // treeId/name under the app's storage.
        assertNull(StorageUtils.getLocalFile(new Metadata("t-x", null, null, "../../escape.txt")));
        assertTrue(StorageUtils.getLocalFile(new Metadata("t-x", null, null, "plan.txt")).getPath().endsWith("t-x/plan.txt"));
    }

    @Test
    public void newestTimeOfACachedFolder() {
        // An uncached folder gives -1. Otherwise the result is the largest creation or
        // modification time among the folder and its children: 100, 120, 150 and 90 give 150.
        assertEquals(-1, App.getMaxTime("t-none"));
        Metadata folder = new Metadata("t-f", null, null, "f");
        folder.creationTime = 100L;
        folder.modificationTime = 120L;
        Metadata child = new Metadata("t-g", "t-f", null, "g");
        child.creationTime = 150L;
        child.modificationTime = 90L;
        folder.children = Arrays.asList(child);
        App.mdCache.put("t-f", folder);
        assertEquals(150, App.getMaxTime("t-f"));
    }

    @Test
    public void fileNamesAndUploadIdentity() {
        assertTrue(FileUtils.isValidFilename("plan v2.txt"));
        assertFalse(FileUtils.isValidFilename(""));
        assertFalse(FileUtils.isValidFilename("a/b"));
        assertFalse(FileUtils.isValidFilename("what?"));
        assertEquals("notes.txt", FileUtils.getFileNameByUri(Uri.parse("file:///sdcard/notes.txt")));

        // Equality and hashCode are expected to ignore the fourth constructor argument, while a
        // different name makes the bundles unequal.
        UploadBundle one = new UploadBundle("a.txt", Uri.parse("file:///a.txt"), "t-c", false);
        UploadBundle same = new UploadBundle("a.txt", Uri.parse("file:///a.txt"), "t-c", true);
        assertEquals(one, same);
        assertEquals(one.hashCode(), same.hashCode());
        assertNotEquals(one, new UploadBundle("b.txt", Uri.parse("file:///a.txt"), "t-c", false));
    }
}
