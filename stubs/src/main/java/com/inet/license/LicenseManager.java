/*
 * Stand-in for the host framework's licence: the licence the server runs under. This host has no
 * licence key and makes none, so it answers "no licence": not a named-user licence, and no users
 * granted.
 */
package com.inet.license;

/**
 * The licence of the server.
 */
public class LicenseManager {

    private static final LicenseManager INSTANCE = new LicenseManager();

    /**
     * @return the instance
     */
    public static LicenseManager getInstance() {
        return INSTANCE;
    }

    /**
     * @return whether a licence key is installed; never here
     */
    public boolean isLicensed() {
        return false;
    }

    /**
     * @return whether the licence counts named users; false without a licence
     */
    public boolean isNamedUserLicense() {
        return false;
    }

    /**
     * @return the number of users the licence grants; 0 without a licence
     */
    public int getMaxUsers() {
        return 0;
    }
}
