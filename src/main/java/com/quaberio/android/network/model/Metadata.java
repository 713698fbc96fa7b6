/*
 * Gives one shape to a tree node in a drive, whether built from a Drive, a Tree or an
 * ExtendedEnumerate listing. generateRootMetadata puts one node per drive under a synthetic root.
 * equals matches nodes by treeId alone, and isHidden picks names to leave out of listings.
 */
package com.quaberio.android.network.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class Metadata implements Serializable {

    public String treeId;
    public String parentTreeId;
    public String driveId;
    public String name;
    /**
     * Starts empty rather than null, so string use of it works unless a Tree constructor copies in
     * null.
     */
    public String parentPath = "";
    public boolean isFile;
    public boolean isFolder;
    public long size;
    public String creatorName;
    public Long creationTime;
    public Long modificationTime;
    public List<Metadata> children;
    /**
     * Every constructor here except the Tree one sets this to 1; the Tree constructor copies the
     * tree's own value.
     */
    public int userAccessible = 1;

    /**
     * Both start at 0; only downloadTime is copied from a Tree.
     */
    public long downloadTime = 0;
    public long ignoredUploadAt = 0;

    public Metadata() {
    }

    /**
     * Builds a folder node from bare ids; no children list is created, so children stays null.
     */
    public Metadata(String treeId, String parentTreeId, String driveId, String name) {
        this.treeId = treeId;
        this.parentTreeId = parentTreeId;
        this.driveId = driveId;
        this.name = name;
        this.isFolder = true;
        this.userAccessible = 1;
    }

    /**
     * A drive becomes a top-level folder with no parent, using the drive's own tree id as treeId.
     */
    public Metadata(Drive drive) {
        this.treeId = drive.getTreeId();
        this.parentTreeId = null;
        this.driveId = drive.getId();
        this.name = drive.getName();
        this.isFolder = true;
        this.isFile = false;
        this.size = 0;
        this.children = null;
        this.userAccessible = 1;
    }

    /**
     * Each path entry holds a name at index 0 and a tree id at index 1. For path [[d, t0], [A,
     * t1], [B, t2]], treeId is t2, parentTreeId t1 and driveId d. With two entries or fewer,
     * parentTreeId is null. Each forest entry becomes a child, so getForest must not return null.
     */
    public Metadata(ExtendedEnumerate extendedEnumerate) {
        this.treeId = extendedEnumerate.getPath().get(extendedEnumerate.getPath().size() - 1).get(1);
        if (extendedEnumerate.getPath().size() <= 2) {
            this.parentTreeId = null;
        } else {
            this.parentTreeId = extendedEnumerate.getPath().get(extendedEnumerate.getPath().size() - 2).get(1);
        }
        this.driveId = extendedEnumerate.getPath().get(0).get(0);
        this.name = extendedEnumerate.getName();
        this.isFolder = true;
        this.isFile = false;
        this.size = 0;
        this.creationTime = extendedEnumerate.creationTime;
        this.modificationTime = extendedEnumerate.getModificationTime();
        this.children = new ArrayList<>();

        for (Tree tree : extendedEnumerate.getForest()) {
            this.children.add(new Metadata(tree));
        }
        this.userAccessible = 1;
    }

    public Metadata(Tree tree) {
        this.treeId = tree.getTreeId();
        this.parentTreeId = tree.getParentId();
        this.driveId = tree.getDriveId();
        this.name = tree.name;
        this.isFolder = tree.isFolder();
        this.isFile = !tree.isFolder();
        this.size = tree.getSize();
        this.creationTime = tree.getCreationTime();
        this.modificationTime = tree.getModificationTime();
        this.creatorName = tree.getCreatorName();
        this.userAccessible = tree.userAccessible;
        this.parentPath = tree.parentPath;
        this.downloadTime = tree.downloadTime;
    }

    /**
     * Children follow the order of drives; an empty list gives a root with no children.
     */
    public static Metadata generateRootMetadata(List<Drive> drives) {
        Metadata md = new Metadata();
        md.treeId = "ROOT";
        List<Metadata> rootChildren = new ArrayList<>();
        for (Drive drive : drives) {
            Metadata sub = new Metadata(drive);
            rootChildren.add(sub);
        }
        md.children = rootChildren;
        return md;
    }

    /**
     * Two nodes are equal when their treeId strings match, whatever their other fields;
     * this.treeId must not be null.
     */
    @Override
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof Metadata)) {
            return false;
        }
        if (obj == this) {
            return true;
        }
        Metadata rhs = (Metadata) obj;
        return this.treeId.equals(rhs.treeId);
    }

    /**
     * A null name counts as hidden. Other names are hidden if they start with "~" or "." or match
     * one of the listed system thumbnail or settings file names, so ".git" and "desktop.ini" are
     * hidden but "notes.txt" is not.
     */
    public boolean isHidden() {
        if (this.name != null && !name.matches("(^[~.]+.*|^desktop.ini$|^Thumbs.db$|^ehthumbs.db$|^ehthumbs_vista.db$|^Image.db$|^Video.db$|^TVThumb.db$|^musicThumbs.db$)"))
            return false;
        return true;
    }
}
