package com.inet.helpdesk.shared;

import java.util.Properties;

import srv.HdLicenseObserver;

/**
 * The licence state of the HelpDesk: the named users the host's licence grants, and the number of named users, as
 * the {@link HdLicenseObserver} counts them.
 */
public class LicenceInfo
{
    private static final LicenceInfo INSTANCE = new LicenceInfo();

    private volatile int licenceCount = -1;

    private volatile int usedLicences;

    private LicenceInfo()
    {
    }

    /**
     * Takes the licence state from the settings that {@link HdLicenseObserver#addLicenseData} fills.
     *
     * @param licenseProps the settings with "license.maxusers" and "license.users"
     */
    public void updateLicenceInformations( Properties licenseProps )
    {
        licenceCount = Integer.parseInt( licenseProps.getProperty( "license.maxusers", "-1" ) );
        usedLicences = Integer.parseInt( licenseProps.getProperty( "license.users", "0" ) );
    }

    /**
     * @return whether there are more named users than the licence of the last update grants
     */
    public boolean gotLicenceProblem()
    {
        return licenceCount != -1 && usedLicences > licenceCount;
    }

    /**
     * @return the named users the licence of the last update grants, -1 for any number
     */
    public int getLicenceCount()
    {
        return licenceCount;
    }

    /**
     * @return the named users of the last update
     */
    public int getUsedLicences()
    {
        return usedLicences;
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
