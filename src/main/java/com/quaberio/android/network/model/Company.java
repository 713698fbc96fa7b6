/*
 * Holds one server entry: getURL builds its base address from the host, port and SSL flag, and
 * toString shows the alias.
 */
package com.quaberio.android.network.model;

public class Company {

    public String alias;
    public String companyId;
    public String logo;
    public String uri;
    public String port;
    public String useSSL;

    public String getURL() {
        return (usesSSL() ? "https" : "http") + "://" + uri + ":" + port;
    }

    /**
     * useSSL must not be null here, which isValid confirms.
     */
    public boolean usesSSL() {
        return useSSL.equals("1");
    }

    @Override
    public String toString() {
        return alias;
    }

    public boolean isValid() {
        return alias != null &&
                companyId != null &&
                logo != null &&
                uri != null &&
                port != null &&
                useSSL != null;
    }
}
