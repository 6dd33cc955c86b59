/*
 * Immutable pair of a channel uid and user name, fixed at construction.
 */
package com.syverio.client.model;

/**
 * 渠道登录用户
 */
public class KomoeUser {
    private final String uid;
    private final String userName;

    public KomoeUser(String uid, String userName) {
        this.uid = uid;
        this.userName = userName;
    }

    public String getUid() {
        return uid;
    }

    public String getUserName() {
        return userName;
    }
}
