package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.List;
import java.util.Map;

/**
 * Knows which ticket fields must be filled before an action, from the mandatory field settings.
 */
public interface MandatoryFieldsManager
{
    /**
     * @param ticket the ticket
     * @param actionToApply the action
     * @return the fields that must be changed before the action, with the reason; empty if none
     */
    Map<TicketField<?>, String> getInfoAboutFieldsToChangeBeforeAction( TicketVO ticket, ActionVO actionToApply );

    /**
     * @param ticket the ticket
     * @param actionToApply the action
     * @param extArgs the arguments of the action
     * @return the fields that must be changed before the action, with the reason; empty if none
     */
    Map<TicketField<?>, String> getInfoAboutFieldsToChangeBeforeActionWithExtArgs( TicketVO ticket, ActionVO actionToApply, ExtensionArguments extArgs );

    /**
     * The list is raw because its callers take it as a list of {@link MandatoryFieldVO} of any or
     * unknown value type.
     *
     * @return the settings of the fields, each a {@link MandatoryFieldVO}
     */
    @SuppressWarnings( "rawtypes" )
    List getMandatoryFieldSettings();
}
