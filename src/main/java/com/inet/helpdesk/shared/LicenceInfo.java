package com.inet.helpdesk.shared;

import srv.HdLicenseObserver;

/**
 * The licence state of the HelpDesk: the named users the host's licence grants, and the number of named users, as
 * the {@link HdLicenseObserver} counts them.
 */
public class LicenceInfo
{
    private static final LicenceInfo INSTANCE = new LicenceInfo();

    private LicenceInfo()
    {
    }

    /**
     * @return the instance
     */
    public static LicenceInfo getInstance()
    {
        return INSTANCE;
    }

    /**
     * @return whether the licence grants a number of named users; not for a licence of any number of users, nor
     *         without a licence
     */
    public boolean isNamedUserLicence()
    {
        return getNamedUserLicenceCount() > 0;
    }

    /**
     * @return the number of named users the licence grants, -1 for any number
     */
    public int getNamedUserLicenceCount()
    {
        return HdLicenseObserver.getMaxUsers();
    }

    /**
     * @return the number of named users
     */
    public int getNamedUserCount()
    {
        return HdLicenseObserver.getCurrentActiveUserCount();
    }
}
