/*
 * Serializable bean for one saved account, holding the server URL, user name, password and domain
 * id, each written and read through plain accessors that check nothing.
 */
package com.selsatia.model;

import java.io.Serializable;

/**
 * One saved server account, a row of the USER_ACCOUNTS table; the password is kept as stored.
 */
public class UserAccount implements Serializable {

    private String server_url;
    private String userName;
    private String password;
    private String domainId;

    /**
     * The empty constructor leaves every field null, so each value must be set before any caller
     * reads it.
     */
    public UserAccount() {
    }

    public String getServer_url() {
        return server_url;
    }

    public void setServer_url(String server_url) {
        this.server_url = server_url;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getDomainId() {
        return domainId;
    }

    public void setDomainId(String domainId) {
        this.domainId = domainId;
    }
}
