package com.inet.helpdesk.usersandgroups.user;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;
import com.inet.usersandgroups.api.user.search.UserSearchDataCache;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * The search values of the HelpDesk users: those of every user, with the numeric user id also for
 * the privileged account ({@link Integer#MAX_VALUE}) and the allowed actions as the keys of their
 * search tag (the action ids as strings).
 */
public class HelpDeskUserSearchDataCache extends UserSearchDataCache
{
    /**
     * @param persistence where the accounts are read from
     */
    public HelpDeskUserSearchDataCache( UserPersistence persistence )
    {
        super( persistence );
    }

    @Override
    protected Map<String, Object> createSearchData( UserAccount account )
    {
        Map<String, Object> data = super.createSearchData( account );
        Integer userID = HDUsersAndGroups.getUserID( account );
        if( userID != -1 )
        {
            data.put( HDUsersAndGroups.FIELD_USER_ID.getKey(), userID );
        }
        Set<String> actions = new TreeSet<>();
        for( Integer action : account.getValue( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS ) )
        {
            actions.add( String.valueOf( action ) );
        }
        data.put( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS.getKey(), actions );
        return data;
    }
}
