package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nullable;

/**
 * The default values of new tickets.
 */
public interface DefaultValuesManager
{
    /**
     * @return the id of the default priority, null if none is set
     */
    @Nullable
    Integer getPriorityDefault();

    /**
     * @return whether the priority of new tickets comes from service level agreements
     */
    boolean hasSlaSettings();

    /**
     * @return the setting of the service level agreements, null if none is set
     */
    @Nullable
    Integer getSlaSettings();

    /**
     * @return the user field whose value new tickets of a user get as identifier, null for none
     */
    @Nullable
    UserField<String> getFieldForIdentifierValue();

    /**
     * @param userAccount the owner of the new ticket, null if not known
     * @return the id of the priority a new ticket of the user gets, null if none
     */
    @Nullable
    Integer getDefaultPriorityID( @Nullable UserAccount userAccount );

    /**
     * Fills the fields of a new ticket that were not given with their default values.
     *
     * @param ticketText the text of the request
     * @param ticketData the fields of the new ticket
     * @param ticketOwner the owner of the new ticket, null if not known
     */
    void setDefaultValuesForNewTicket( ReaStepTextVO ticketText, MutableTicketData ticketData, @Nullable UserAccount ticketOwner );
}
