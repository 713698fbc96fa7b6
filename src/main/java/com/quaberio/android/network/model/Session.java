/*
 * Holds a session's token fields and decides whether they are usable and whether they have
 * expired.
 */
package com.quaberio.android.network.model;

public class Session {
    public String access_token;
    public String token_type;
    public String refresh_token;
    public String scope;
    public long expires_in;
    public long expires_at;

    public boolean isValid() {
        return access_token != null && refresh_token != null;
    }
    /**
     * expires_in of 0 means the session never expires; otherwise expires_at is compared with the
     * current time in whole seconds.
     */
    public boolean isExpired() {
        return expires_in != 0 && (System.currentTimeMillis() / 1000) > expires_at;
    }
}
