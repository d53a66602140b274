package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByFirstLetterSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.Field;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.Comparator;

/**
 * A column whose value is the id of a user account: it shows the display name of the user.
 */
public abstract class AbstractTicketFieldDefinitionWithUser extends TicketFieldDefinition
{
    private final Field<GUID> fieldInstance;

    /**
     * @param field the field with the user id
     * @param prio the sort priority
     */
    protected AbstractTicketFieldDefinitionWithUser( TicketField<GUID> field, int prio )
    {
        super( field, true, false, prio );
        this.fieldInstance = field;
    }

    /**
     * @param attribute the attribute with the user id
     * @param prio the sort priority
     */
    protected AbstractTicketFieldDefinitionWithUser( TicketAttribute<GUID> attribute, int prio )
    {
        super( attribute, true, false, prio );
        this.fieldInstance = attribute;
    }

    /**
     * @return the display name of the user; null if the ticket has none, the text for a deleted
     *         user if the account no longer exists
     */
    @Override
    public String getDisplayValue( TicketVO ticket )
    {
        GUID id = ticket.getFieldOrAttributeValue( fieldInstance );
        if( id == null )
        {
            return null;
        }
        UserAccount account = UserManager.getInstance().getUserAccount( id );
        return account == null ? Tickets.MSG.getMsg( "deletedUser" ) : account.getDisplayName();
    }

    @Override
    public String getDisplayName()
    {
        return fieldInstance.getLabel();
    }

    @Override
    public SortGroupInformation getSortGroupInformation()
    {
        return new ByFirstLetterSortGroupInformation( this );
    }

    /**
     * Sorts by the display names, ignoring case, tickets without a user first.
     */
    @Override
    public Comparator<TicketVO> getComparator()
    {
        Comparator<String> names = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
        return ( t1, t2 ) -> names.compare( getDisplayValue( t1 ), getDisplayValue( t2 ) );
    }
}
