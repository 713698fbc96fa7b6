/*
 * Adds a modification time to the LastAccessFolder fields; the package-private constructor limits
 * direct construction to this package.
 */
package com.quaberio.android.network.model;

public class ExtendedLastAccess extends LastAccessFolder {

    ExtendedLastAccess() {
    }

    public Long modificationTime;

    public Long getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(Long modificationTime) {
        this.modificationTime = modificationTime;
    }
}
