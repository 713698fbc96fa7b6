package com.quaberio.android.network.model;

import java.util.List;

public class ExtendedEnumerate {

    public String name;
    public boolean favorite;
    public boolean more;
    public boolean changes;
    public Long modificationTime;
    public List<List<String>> path;
    public Long creationTime;
    public List<Tree> forest;

    /**
     * Any value other than zero counts as shareable.
     */
    public int guestAccess;
    public boolean isShareable() {
        return guestAccess != 0;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public boolean isFavorite() {
        return favorite;
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public boolean isMore() {
        return more;
    }

    public void setMore(boolean more) {
        this.more = more;
    }

    public boolean isChanges() {
        return changes;
    }

    public void setChanges(boolean changes) {
        this.changes = changes;
    }

    public Long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(Long modificationTime) {
        this.modificationTime = modificationTime;
    }

    public List<List<String>> getPath() {
        return path;
    }

    public void setPath(List<List<String>> path) {
        this.path = path;
    }

    public List<Tree> getForest() {
        return forest;
    }

    public void setForest(List<Tree> forest) {
        this.forest = forest;
    }

    /**
     * Joins the first element of each path entry except the last. A path with entries A, B and C
     * gives "Quaberio > A > B", so the current folder itself is left out.
     */
    public String getBreadcrumbString() {
        String pathString;
        // A path with a single entry is the drive root, and the breadcrumb is then just
        // "Quaberio".
        if (path.size() == 1) {
            pathString = "Quaberio";
        } else {
            pathString = "Quaberio > " + path.get(0).get(0);
            for (int i = 1; i < path.size() - 1; i++) {
                List<String> element = path.get(i);
                pathString += " > " + element.get(0);
            }
        }
        return pathString;
    }

    /**
     * Entry 0 of the path is the drive, and its element 0 is what is returned. All path helpers
     * throw on a null or empty path.
     */
    public String getDriveName() {
        return path.get(0).get(0);
    }

    public String getParentName() {
        // At depth two or less the parent is the drive itself, so null is returned and no folder
        // name.
        if (path.size() <= 2) {
            return null;
        }
        return path.get(path.size() - 2).get(0);
    }

    public boolean isAtDriveRoot() {
        return path.size() == 1;
    }

    public boolean isOneLevelDeep() {
        return path.size() == 2;
    }

}
