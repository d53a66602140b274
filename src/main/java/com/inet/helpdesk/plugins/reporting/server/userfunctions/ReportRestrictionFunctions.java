package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.shared.LicenceInfo;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.PermissionCheckScope;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import javax.servlet.http.HttpServletRequest;

/**
 * Provides various functions for reports to support access control and security management.
 *
 */
public class ReportRestrictionFunctions implements UserDefinedFunction {
    /**
     * These are the return codes of getNamedUserLicenseInfo and are read by reports as plain
     * numbers.
     */
    private static final int USER_COUNT_LICENSE = 0;
    private static final int NAMED_USER_LICENSE = 1;
    private static final int NAMED_USER_LICENSE_ERROR = 2;

    /**
     * Checks if the current user has access to the user manager.
     * @return true if the current user has access to the user manager, false otherwise.
     */
    public boolean hasAccessToUserManager() {
        return SystemPermissionChecker.checkAccess(UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER);
    }

    /**
     * Checks if the current user has access to the options.
     * @return true if the current user has access to the options, false otherwise.
     */
    public boolean hasAccessToOptions() {
        return SystemPermissionChecker.checkAccess(HdPermissions.OPTIONS);
    }

    /**
     * Checks if the current user has access to the inventory module.
     * @return true if the current user has access to the inventory module, false otherwise.
     */
    public boolean hasAccessToInventory() {
        try {
            // An unknown permission key makes valueOf throw IllegalArgumentException. That is
            // reported as no access instead of failing the report.
            Permission permission = Permission.valueOf("inventoryRead");
            return SystemPermissionChecker.checkAccess(permission);
        } catch (IllegalArgumentException pluginNotAvailable) {
            return false;
        }
    }

    /**
     * Checks if the current user has access to the reports.
     * @return true if the current user has access to the reports, false otherwise.
     */
    public boolean hasAccessToReports() {
        return SystemPermissionChecker.checkAccess(HdPermissions.REPORTS);
    }

    /**
     * Checks if the current user has write access to the inventory module.
     * @return true if the current user has write access to the inventory module, false otherwise.
     */
    public boolean hasWriteAccessToInventory() {
        try {
            Permission permission = Permission.valueOf("inventoryReadWrite");
            return SystemPermissionChecker.checkAccess(permission);
        } catch (IllegalArgumentException pluginNotAvailable) {
            return false;
        }
    }

    /**
     * Checks if the current user has the specified user id.
     * @param usrID The usrID of the user to check.
     * @return true if the current user has the specified user id, false otherwise.
     * @throws AccessDeniedException No user is logged in.
     */
    public boolean isCurrentUser(int usrID) throws AccessDeniedException {
        UserManager um = UserManager.getInstance();
        // Without a logged-in user this throws instead of returning false.
        GUID accountID = um.getCurrentUserAccountID();
        if (accountID == null) {
            HDLogger.error("User Login required for id check!");
            throw new AccessDeniedException();
        }

        return usrID == HDUsersAndGroups.getUserID(accountID);
    }

    /**
     * Checks if the user has the given permission.
     * @param userID The userID of the user to check.
     * @param permissionKey The key of the permission the user is checked to have the permission for.
     * @return true if the user has the given permission, false otherwise.
     * @throws IllegalArgumentException if the user ID or the permission key is invalid.
     */
    public boolean userHasPermission(int userID, String permissionKey) throws IllegalArgumentException {
        UserAccount ua = HDUsersAndGroups.getUserAccount(userID);
        if( ua == null ) {
            throw new IllegalArgumentException("Invalid user ID "+userID);
        }
        PermissionCheckScope checkScope = new PermissionCheckScope(ua);
        // An unknown permission key is not caught here and reaches the caller as
        // IllegalArgumentException.
        Permission p = Permission.valueOf(permissionKey);
        return SystemPermissionChecker.hasAnyPermission(checkScope, new Permission[]{p});
    }

    /**
     * Gets the server url from the current session.
     * @return The link to the server.
     */
    public String getServerURL() {
        try {
            HttpServletRequest req = SessionStore.getHttpServletRequest();
            String url = req.getRequestURL().toString();
            if (url.indexOf('?') > 0) {
                url = url.substring(0, url.indexOf('?'));
            }
            int position = url.indexOf("/rpc/");
            if (position > -1) {
                url = url.substring(0, position + 1);
            }
            return url;
        } catch (Exception ex) {
            HDLogger.error(ex);
        }
        // If there is no current request or anything else fails, the error is logged and an empty
        // string is returned.
        return "";
    }

    /**
     * Checks if the current user is supervisor of the user group the given userId is member of.
     * @param userId The id of the user to check.
     * @return true if the current user is supervisor of the user group the given userId is member of, false otherwise.
     * @throws IllegalArgumentException if there is no userId for which are able to check.
     * @throws AccessDeniedException if no user is logged in.
     */
    public boolean isSupervisorOf(int userId)
        throws IllegalArgumentException, AccessDeniedException
    {
        UserManager manager = UserManager.getInstance();
        // The user ID is validated before the login check, so an invalid ID is reported even when
        // no one is logged in.
        UserAccount userAccount = HDUsersAndGroups.getUserAccount(userId);
        if(userAccount == null) {
            throw new IllegalArgumentException("Invalid user ID " + userId);
        }

        GUID currentUserGUID = manager.getCurrentUserAccountID();
        if(currentUserGUID == null) {
            HDLogger.error("User Login required for supervisor check!");
            throw new AccessDeniedException();
        }
        
        // Expects the group field to hold an Integer. A missing group counts as an invalid
        // argument.
        Integer userGroupKey = userAccount.getValue(HDUsersAndGroups.FIELD_GROUP_ID);
        if(userGroupKey == null) {
            throw new IllegalArgumentException("Invalid user group ID " + userId);
        }
            
        List<UserGroupVO> supervisorGroups = UserGroupVOManager.getInstance()
            .getGroupsWhereUserIsSupervisor( currentUserGUID );
        return supervisorGroups.stream().filter( e->e.getId() == userGroupKey).count() > 0;
    }

    /**
     * Checks if the current user has read access to the given tickets.
     * @param tickets The ids of the tickets to check.
     * @return true if the current user has read access to the given tickets, false otherwise.
     * @throws AccessDeniedException No user is logged in.
     */
    public boolean hasReadAccessToTickets(int[] tickets) throws AccessDeniedException {
        // A null array gives false. An empty array gives true. Checking stops at the first ticket
        // that cannot be read.
        if(tickets == null) {
            return false;
        }
        for(int id : tickets) {
            if (!hasReadAccessToTicket(id)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Checks if the current user has read access to the given ticket.
     * @param ticketId The id of the ticket to check.
     * @return true if the current user has read access to the given ticket, false otherwise.
     * @throws AccessDeniedException No user is logged in.
     */
    public boolean hasReadAccessToTicket(int ticketId) throws AccessDeniedException {
        return TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket(ticketId);
    }
    
    /**
     * Gets the flag wheher or not the permission require a named-user-license.
     * - The order of the flags has to match the order of the permissions names
     * @return permission require a named-user-license? (true/false)  
     */
    public Boolean[] getNamedUserPermissionsFlags() {
        // Flags, names and keys all come from getSortedPermissions, so a report can pair them by
        // array index.
        Permission[] permissions = HdPermissions.getSortedPermissions();
        List<Permission> namedPermissions = Arrays.asList( HdPermissions.getNamedUserLicensePermissions());
        Boolean[] values = new Boolean[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            values[i] = namedPermissions.contains( permissions[i]) ? Boolean.TRUE : Boolean.FALSE;
        }
        return values;
    }
    
    /**
     * Gets the display names of all user-permissions.
     * - The order of the permissions names has to match the order of the flags
     * @return permissions names
     */
    public String[] getUserPermissionsNames() {
        Permission[] permissions = HdPermissions.getSortedPermissions();
        String[] names = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            names[i] = permissions[i].getDisplayName();
        }
        return names;
    }
    
    /**
     * Gets the keys of all user-permissions.
     * - The order of the permissions keys has to match the order of the flags and names
     * @return permissions keys
     */
    public String[] getUserPermissionsKeys() {
        Permission[] permissions = HdPermissions.getSortedPermissions();
        String[] keys = new String[permissions.length];
        for (int i = 0; i < permissions.length; i++) {
            keys[i] = permissions[i].getKey();
        }
        return keys;
    }
    
    /**
     * Gets the license-state
     * @return 0 if simple userCount license, 1 if named user license <= licensed count, 2 if named user > licensed count
     */
    public int getNamedUserLicenseInfo() {
        LicenceInfo licInf = LicenceInfo.getInstance();
        if( licInf.isNamedUserLicence()) {
            // Example: 10 licensed and 12 named users gives 2. 10 and 10 gives 1.
            if( licInf.getNamedUserLicenceCount() < licInf.getNamedUserCount()) {
                return NAMED_USER_LICENSE_ERROR;
            }
            return NAMED_USER_LICENSE;
        }
        return USER_COUNT_LICENSE;
    }
    
    /**
     * Checks if the user has the given permissions.<br/>
     * @param userId The id of the user to be checked
     * @param permissionKeys The keys of the permissions to be checked
     * @return The result, true if the user has the permission, false otherwise
     * @throws IllegalArgumentException if the user ID is invalid.
     */
    public Boolean[] getUserHasPermissions( int userId, String[] permissionKeys) throws IllegalArgumentException
    {
        UserAccount ua = HDUsersAndGroups.getUserAccount(userId);
        if( ua == null ) {
            throw new IllegalArgumentException("Invalid user ID "+userId);
        }
        // If an unknown key is reached, the loop stops and that entry and every later one stay
        // null. Earlier entries keep their results.
        Boolean[] result = new Boolean[permissionKeys.length];
        try {
            PermissionCheckScope checkScope = new PermissionCheckScope(ua);
            for (int i = 0; i < permissionKeys.length; i++)
            {
                Permission p = Permission.valueOf(permissionKeys[i]);
                result[i] = SystemPermissionChecker.hasAnyPermission(checkScope, new Permission[]{p});
            }
        } catch( IllegalArgumentException  ec) {
            // Permission.valueOf is used. Permission do not exist => some permissions were removed/added
            HDLogger.error( ec );
        }
        return result;
    }
    
    /**
     * Returns all user which have any kind of permissions
     * @return the ids of all user which have any kind of permissions
     */
    public Integer[] getAllUsersWithPermissions() {
        // 1. Usergroups with any permission
        List<SearchExpression> additionalExpressions = new ArrayList<>();
        // This condition list is shared by the group search and the user search below.
        additionalExpressions.add( new SearchCondition( "permissions", SearchCondition.SearchTermOperator.StartsWith,
                                                        "" ) );
        UserGroupManager groupManager = UserGroupManager.getInstance();
        // Integer.MAX_VALUE as the limit keeps the search from cutting off results.
        com.inet.search.SearchResult<GUID> groupResult = groupManager.search( "", additionalExpressions,
                                                                              new ArrayList<>(), Integer.MAX_VALUE,
                                                                              null );
        
        Stream<Integer> groupIdStream = groupResult.getEntries().stream()
            .map( e -> groupManager.getGroup( e.getId() ) )
            .flatMap( g -> g.getMemberIDs().stream() )
            .map( HDUsersAndGroups::getUserID );
        
        // 2. Users with any permission
        com.inet.search.SearchResult<GUID> result = UserManager.getInstance().search( "", additionalExpressions,
                                                                                      new ArrayList<>(),
                                                                                      Integer.MAX_VALUE, null );
        Stream<Integer> individualStream = result.getEntries().stream()
            .map( e->HDUsersAndGroups.getUserID( e.getId() ) );

        // 3. supporters and admins
        Set<UserGroupInfo> supporters = groupManager.getGroups( HDUsersAndGroups.RESOURCE );
        // Support groups and administrator groups are merged into one set before their members are
        // collected.
        supporters.addAll( groupManager.getGroups( UsersAndGroups.GROUPTYPE_ADMIN ) );
        Stream<Integer> supportersUserIdStream = supporters.stream().map( UserGroupInfo::getMemberIDs )
                .flatMap( Collection::stream ).map( HDUsersAndGroups::getUserID );
        
        Stream<Integer> allIds = Stream.concat( Stream.concat( groupIdStream, individualStream ), supportersUserIdStream );
        // The streams are lazy. Group lookups and ID mapping run only here. A user found through
        // several sources appears once, at its first position.
        return allIds.distinct().toArray( Integer[]::new );
    }
}
