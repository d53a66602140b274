package com.inet.helpdesk.ticketview;

import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.usersandgroups.ui.UserFieldsWithClientSettings;
import com.inet.usersandgroups.api.UserField;

import java.util.Arrays;
import java.util.List;

/**
 * The client settings of the ticket list: the ticket views a user defined and the views he has hidden. Their
 * defaults apply to the users without views of their own.
 */
public class UserFieldsWithClientSettingsForTicketList extends UserFieldsWithClientSettings
{
    /**
     * {@inheritDoc}
     */
    @Override
    public List<UserField<String>> getUserFields()
    {
        return Arrays.asList( TicketViewManager.TICKET_VIEW_USERFIELD, TicketViewManager.TICKET_VIEW_VISIBILITY );
    }
}
