package srv;

import com.inet.config.ConfigKeyParser;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.id.GUID;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.inet.usersandgroups.user.search.SearchTagActive;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.notification.NotificationManager;

/**
 * Watches the named user licence: how many named users the licence of the server grants and how
 * many there are. A named user is an active account, other than an administrator account, that holds
 * a permission which needs a named user licence (see {@link HdPermissions#getNamedUserLicensePermissions()}).
 * The count is kept until {@link #resetLicenseCount()} is called after a change of users.
 */
public class HdLicenseObserver
{
    private static volatile int namedUsers = -1;

    /**
     * @return the number of named users the licence grants, -1 for any number
     */
    public static int getMaxUsers()
    {
        return ConfigKeyParser.getCurrent().getNamedUsers();
    }

    /**
     * @return the name of the licensee
     */
    public static String getLicensee()
    {
        return ConfigKeyParser.getCurrent().getLicensee();
    }

    /**
     * @param userManager the user manager whose accounts are counted
     * @return the number of named users
     */
    public static int getCountOfNamedUsers( UserManager userManager )
    {
        int count = namedUsers;
        if( count < 0 )
        {
            count = 0;
            SearchCommand activeUsers = new SearchCommand( UserManager.TAG_ACTIVE, SearchCondition.SearchTermOperator.Equals,
                                                           SearchTagActive.valueAsString( true ) );
            for( GUID id : userManager.getSearchEngine().simpleSearch( activeUsers ) )
            {
                if( isNamedUser( userManager.getUserAccount( id ) ) )
                {
                    count++;
                }
            }
            namedUsers = count;
        }
        return count;
    }

    /**
     * @param account an account, may be null
     * @return whether it is a named user: active, not an administrator account, and holding a
     *         permission that needs a named user licence
     */
    public static boolean isNamedUser( UserAccount account )
    {
        return account != null && account.isActive() && account.getAccountType() != UserAccountType.Administrator
            && SystemPermissionChecker.hasAnyPermission( account, HdPermissions.getNamedUserLicensePermissions() );
    }

    /**
     * @return the number of named users of the user manager of the server
     */
    public static int getCurrentActiveUserCount()
    {
        return getCountOfNamedUsers( UserManager.getInstance() );
    }

    /**
     * Forgets the counted named users, so that the next request counts them again, and shows the licence error
     * notification while there are more named users than the licence grants.
     */
    public static void resetLicenseCount()
    {
        namedUsers = -1;
        java.util.Properties props = new java.util.Properties();
        addLicenseData( props, null );
        LicenceInfo.getInstance().updateLicenceInformations( props );
        if( LicenceInfo.getInstance().gotLicenceProblem() )
        {
            NotificationManager.getInstance().registerGenerator( new HdLicenseErrorNotificationGenerator() );
        }
        else
        {
            NotificationManager.getInstance().unregisterGenerator( HdLicenseErrorNotificationGenerator.LICENSE_ERROR_NOTIFICATION_ID );
        }
    }

    /**
     * Puts the licence state into the settings sent to a client: "license.maxusers", the named users the licence
     * grants (-1 for any number), and "license.users", the named users there are.
     *
     * @param props the settings
     * @param userManager the user manager whose accounts are counted, null for the one of the server
     */
    public static void addLicenseData( java.util.Properties props, @javax.annotation.Nullable UserManager userManager )
    {
        props.setProperty( "license.maxusers", String.valueOf( getMaxUsers() ) );
        props.setProperty( "license.users", String.valueOf( getCountOfNamedUsers( userManager == null ? UserManager.getInstance() : userManager ) ) );
    }
}
