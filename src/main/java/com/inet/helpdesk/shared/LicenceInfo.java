package com.inet.helpdesk.shared;

import com.inet.config.ConfigKeyParser;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.id.GUID;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.SearchResultEntry;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;

/**
 * The licence state of the HelpDesk: the named users the host's licence grants, and the number of named users.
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
        return ConfigKeyParser.getCurrent().getNamedUsers();
    }

    /**
     * @return the number of named users: the active accounts, other than administrator accounts, that hold a
     *         permission which needs a named-user licence
     */
    public int getNamedUserCount()
    {
        Permission[] licensed = HdPermissions.getNamedUserLicensePermissions();
        UserManager manager = UserManager.getInstance();
        int count = 0;
        for( SearchResultEntry<GUID> entry : manager.search( "", new ArrayList<>(), new ArrayList<>(), Integer.MAX_VALUE, null ).getEntries() )
        {
            UserAccount account = manager.getUserAccount( entry.getId() );
            if( account != null && account.isActive() && account.getAccountType() != UserAccountType.Administrator
                && SystemPermissionChecker.hasAnyPermission( account, licensed ) )
            {
                count++;
            }
        }
        return count;
    }
}
