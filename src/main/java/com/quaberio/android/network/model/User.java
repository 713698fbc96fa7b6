package com.quaberio.android.network.model;

/**
 * The signed-in account, as /account/info returns it.
 */
public class User {

    public String userId;
    public String name;

    /**
     * False when the reply lacks either field, since the app needs both.
     */
    public boolean isValid() {
        return userId != null && name != null;
    }
}
