/*
 * Holds a user name, password and domain passed in at construction. It has no setters, so the
 * values stay fixed after creation.
 */
package com.selsatia.model;

public class ExistsServerUser {

    private String mUser="";
    private String mPassword="";
    private String mDomain="";

    public ExistsServerUser(String mUser, String mPassword, String mDomain) {
        this.mUser = mUser;
        this.mPassword = mPassword;
        this.mDomain = mDomain;
    }

    public String getmUser() {
        return mUser;
    }

    public String getmPassword() {
        return mPassword;
    }

    public String getmDomain() {
        return mDomain;
    }

    @Override
    public String toString() {
        // The output shows user and password but leaves out the domain.
        return "ExistsServerUser{" +
                "mUser='" + mUser + '\'' +
                ", mPassword='" + mPassword + '\'' +
                '}';
    }
}
