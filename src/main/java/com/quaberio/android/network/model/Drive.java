package com.quaberio.android.network.model;

/**
 * One drive of the signed-in user, as /getRoot lists it.
 */
public class Drive {

    private String id;
    /**
     * Null until a reply sets it; nothing in this class assigns it.
     */
    private String treeId;
    public String name;

    public String getId() {
        return id;
    }

    public String getTreeId() {
        return treeId;
    }

    public String getName() {
        return name;
    }
}
