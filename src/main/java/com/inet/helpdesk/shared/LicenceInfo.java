package com.inet.helpdesk.shared;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.license.LicenseManager;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;

/**
 * The licence state of the HelpDesk: the kind of licence and its user count, read from the host's
 * licence, and the number of named users.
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
     * @return whether the licence counts named users
     */
    public boolean isNamedUserLicence()
    {
        return LicenseManager.getInstance().isNamedUserLicense();
    }

    /**
     * @return the number of named users the licence grants
     */
    public int getNamedUserLicenceCount()
    {
        return LicenseManager.getInstance().getMaxUsers();
    }

    /**
     * @return the number of named users: the active accounts, apart from the privileged one, that hold a permission
     *         which needs a named-user licence
     */
    public int getNamedUserCount()
    {
        Permission[] licensed = HdPermissions.getNamedUserLicensePermissions();
        UserManager manager = UserManager.getInstance();
        int count = 0;
        for( SearchResultEntry<GUID> entry : manager.search( "", new ArrayList<>(), new ArrayList<>(), Integer.MAX_VALUE, null ).getEntries() )
        {
            UserAccount account = manager.getUserAccount( entry.getId() );
            if( account != null && account.isActive() && !HDUsersAndGroups.isPrivilegedUser( account.getID() )
                && SystemPermissionChecker.hasAnyPermission( account, licensed ) )
            {
                count++;
            }
        }
        return count;
    }
}
