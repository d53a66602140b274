/*
 * Loads the autotexts that match the request's filter and search text, sorted by label, together
 * with the autotext groups that contain them. Those groups are sorted with unnamed ones placed
 * last. The current user's rights are checked the same way as in CreateOrEditAutoText and are
 * returned as two flags, but a missing account here just clears the flags instead of being
 * refused.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.helpdesk.config.autotext.LoadAutoTextUtil;
import com.inet.helpdesk.config.autotext.data.AutoTextEntry;
import com.inet.helpdesk.config.autotext.data.AvailableAutoTextsRequest;
import com.inet.helpdesk.config.autotext.data.AvailableAutoTextsResponse;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns a list of all autotexts, depending on the filter values.
 */
public class LoadAvailableAutoTexts extends ServiceMethod<AvailableAutoTextsRequest, AvailableAutoTextsResponse>
{
    @Override
    public String getMethodName()
    {
        return "autotext.loadavailableautotexts";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public AvailableAutoTextsResponse invoke( HttpServletRequest req, HttpServletResponse resp, AvailableAutoTextsRequest payload )
            throws IOException
    {
        List<AutoTextEntry> entries = LoadAutoTextUtil.getAutoTextEntries( payload.getFilter(), payload.getSearchfilter() );

        Set<String> userGroups = entries.stream().map( AutoTextEntry::getGroupLabel ).collect( Collectors.toSet() );
        List<String> groups = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class ).getAutoTextGroups();
        // Only groups that hold at least one returned entry remain, so a search hides the groups
        // it does not match.
        groups.retainAll( userGroups );

        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // Each check falls back to false, or to an empty group set, when no account is logged in,
        // so an anonymous call still gets a response.
        boolean userIsAdmin = currentUserAccount != null ? currentUserAccount.getAccountType().equals( UserAccountType.Administrator ) : false;
        boolean userHasPermission = currentUserAccount != null ? SystemPermissionChecker.hasAnyPermission( currentUserAccount.getID(),
                                                                                                           HdPermissions.TEMPLATE_DEFINITION,
                                                                                                           Permission.CONFIGURATION ) : false;
        Set<UserGroupInfo> groupsForUser = currentUserAccount != null ? UserGroupManager.getInstance().getGroupsForUser( currentUserAccount.getID() )
                        : new HashSet<>();
        boolean isAdminGroup = groupsForUser.contains( UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ) );
        boolean isSupporterGroup = currentUserAccount != null ? HDUsersAndGroups.isSupporter( currentUserAccount ) : false;
        
        // canAccess also counts supporters, unlike the admin flag set below.
        boolean canAccess = userIsAdmin || isAdminGroup || userHasPermission || isSupporterGroup;
        
        // Entries are ordered case-insensitively by label.
        Collections.sort( entries, (a,b) -> a.getLabel().compareToIgnoreCase( b.getLabel() ) );
        // empty group names are sorted to the end
        Collections.sort( groups, (a,b) -> {
            // Empty names sort after non-empty ones, and two empty names compare as equal. For
            // example, ["b", "", "A"] becomes ["A", "b", ""].
            if( StringFunctions.isEmpty( a ) )
            {
                if( !StringFunctions.isEmpty( b ) )return +1;
                
            }
            else
            {
                if( StringFunctions.isEmpty( b ) )return -1;
                
            }
            return a.compareToIgnoreCase( b );
        } );
        AvailableAutoTextsResponse availableAutoTextsResponse = new AvailableAutoTextsResponse( entries, groups );
        availableAutoTextsResponse.setUserHasPermission( canAccess );
        // The admin flag combines an administrator account type with membership in the admin
        // group.
        availableAutoTextsResponse.setUserIsAdmin( userIsAdmin || isAdminGroup );
        return availableAutoTextsResponse;
    }

}
