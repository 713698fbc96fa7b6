/*
 * Holds one listed file or folder: its ids, parent and drive, whether it is a folder, its size,
 * times and creator, read through getters, next to public fields that other code can set directly.
 */
package com.quaberio.android.network.model;

/**
 * One file or folder as the server lists it; times are in milliseconds since the epoch.
 */
public class Tree {

    public String treeId;
    public String name;
    public int userAccessible = 1;
    public String parentPath = "";
    public long downloadTime = 0;
    private String parentId;
    private String driveId;
    private boolean folder;
    private long size;
    /**
     * Both times are boxed, so either can be null when absent, unlike size, which defaults to 0;
     * unboxing a null from a getter throws NullPointerException.
     */
    private Long creationTime;
    private Long modificationTime;
    private String creatorName;

    public String getTreeId() {
        return treeId;
    }

    public String getParentId() {
        return parentId;
    }

    public String getDriveId() {
        return driveId;
    }

    public boolean isFolder() {
        return folder;
    }

    public long getSize() {
        return size;
    }

    public Long getCreationTime() {
        return creationTime;
    }

    public Long getModificationTime() {
        return modificationTime;
    }

    public String getCreatorName() {
        return creatorName;
    }
}
