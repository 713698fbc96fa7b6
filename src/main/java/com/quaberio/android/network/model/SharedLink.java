/*
 * Describes one shared link: who created it, what path it shares, and its expiry, download quota
 * and download history. isInactive combines these into one state, and getURL builds the public
 * address from a base URL resource.
 */
package com.quaberio.android.network.model;

import com.quaberio.android.App;
import com.quaberio.android.R;

import java.util.List;

public class SharedLink {
    private String linkId;
    private String companyId;
    private String creatorUserId;
    private String creatorUsername;
    private String driveId;
    private String path;
    /**
     * generatedAt and expiresAt use the same time unit as App.getTimeNow, which isInactive
     * compares them with.
     */
    private long generatedAt;
    private long expiresAt;
    private int quota;
    private String bcrypt;
    private List<SharedLinkActivity> downloads;
    private boolean disabled;

    public String getLinkId() {
        return linkId;
    }

    public void setLinkId(String linkId) {
        this.linkId = linkId;
    }

    public String getCompanyId() {
        return companyId;
    }

    public void setCompanyId(String companyId) {
        this.companyId = companyId;
    }

    public String getCreatorUserId() {
        return creatorUserId;
    }

    public void setCreatorUserId(String creatorUserId) {
        this.creatorUserId = creatorUserId;
    }

    public String getCreatorUsername() {
        return creatorUsername;
    }

    public void setCreatorUsername(String creatorUsername) {
        this.creatorUsername = creatorUsername;
    }

    public String getDriveId() {
        return driveId;
    }

    public void setDriveId(String driveId) {
        this.driveId = driveId;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public long getGeneratedAt() {
        return generatedAt;
    }

    public void setGeneratedAt(long generatedAt) {
        this.generatedAt = generatedAt;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public void setExpiresAt(long expiresAt) {
        this.expiresAt = expiresAt;
    }

    public int getQuota() {
        return quota;
    }

    public void setQuota(int quota) {
        this.quota = quota;
    }

    public String getBcrypt() {
        return bcrypt;
    }

    public void setBcrypt(String bcrypt) {
        this.bcrypt = bcrypt;
    }

    public List<SharedLinkActivity> getDownloads() {
        return downloads;
    }

    public void setDownloads(List<SharedLinkActivity> downloads) {
        this.downloads = downloads;
    }

    public boolean isDisabled() {
        return disabled;
    }

    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    /**
     * A null downloads list counts as zero downloads, not an error.
     */
    public int getDownloadCount() {
        return downloads == null ? 0 : downloads.size();
    }

    /**
     * Any one of three conditions makes a link inactive: it is disabled, it has expired, or its
     * quota is used up. An expiresAt of 0 means no expiry, and a quota of 0 means no download
     * limit. With quota 3, two downloads keep the link active, and the third makes it inactive.
     */
    public boolean isInactive() {
        return isDisabled() || (getExpiresAt() > 0 && App.getTimeNow() > getExpiresAt()) || (getQuota() > 0 && getDownloadCount() >= getQuota());
    }

    /**
     * The link id is appended directly to the shared_link_base_url string resource, so that
     * resource must carry any trailing separator.
     */
    public String getURL() {
        return App.getContext().getResources().getString(R.string.shared_link_base_url) + linkId;
    }
}
