/*
 * Builds the display text of a ticket's additional-access value. Each read and each write entry
 * becomes the display name of its user or group, and the names are sorted case-insensitively and
 * joined with ", ". Accounts or groups that no longer exist show as the deleted-user or
 * deleted-group message.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketAdditionalAccessValue;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Set;
import java.util.TreeSet;

/**
 * The column of the users and groups a ticket was shared with: their names, sorted, separated by
 * commas.
 */
public class TicketFieldDefinitionAdditionalAccess extends TicketFieldDefinition
{
    /**
     * @param prio the sort priority
     */
    public TicketFieldDefinitionAdditionalAccess( int prio )
    {
        super( Tickets.FIELD_ADDITIONAL_ACCESS, true, false, prio );
    }

    @Override
    public String getDisplayName()
    {
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getKey() );
    }

    /**
     * @return the names of the users and groups with read or write access, null if there are none
     */
    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        TicketAdditionalAccessValue value = ticket.getValue( Tickets.FIELD_ADDITIONAL_ACCESS );
        if( value == null )
        {
            return null;
        }
        // The case-insensitive TreeSet sorts the names and also drops equal ones. An entry with
        // both read and write access therefore appears once, and so do names that differ only in
        // case. Example: read {"bob"} and write {"Anna", "Bob"} give "Anna, bob".
        Set<String> names = new TreeSet<>( String.CASE_INSENSITIVE_ORDER );
        for( Hash hash : value.getReadAccess() )
        {
            names.add( name( hash ) );
        }
        for( Hash hash : value.getWriteAccess() )
        {
            names.add( name( hash ) );
        }
        // A value whose read and write sets are both empty gives null, just like a missing value,
        // never an empty string.
        return names.isEmpty() ? null : String.join( ", ", names );
    }

    private static String name( Hash hash )
    {
        // Any entry whose type is not user is looked up as a group.
        if( hash.getType() == Type.user )
        {
            UserAccount account = UserManager.getInstance().getUserAccount( hash.getId() );
            return account == null ? Tickets.MSG.getMsg( "deletedUser" ) : account.getDisplayName();
        }
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( hash.getId() );
        return group == null ? Tickets.MSG.getMsg( "deletedGroup" ) : group.getDisplayName();
    }
}
