package com.inet.helpdesk.core.ticketmanager;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;

import javax.annotation.Nullable;

/**
 * Creates tickets and applies actions to them, as the current user.
 */
public interface TicketManipulator
{
    /**
     * Creates a ticket with its first step.
     *
     * @param text the text of the first step
     * @param ticketData the fields of the ticket; missing ones get their defaults
     * @param emailEingang the channel the ticket came in by, null for none
     * @param extensionArgs the arguments for the extensions, null for none
     * @return the new ticket
     * @throws IllegalArgumentException if a mandatory field is missing
     * @throws com.inet.permissions.AccessDeniedException if the current user may not create tickets
     */
    TicketVO createTicket( ReaStepTextVO text, MutableTicketData ticketData, @Nullable String emailEingang, @Nullable ExtensionArguments extensionArgs );

    /**
     * Applies an action to a ticket: adds its step and changes the ticket as the action says.
     *
     * @param ticketId the ticket id
     * @param reaStepData the fields of the new step
     * @param text the text of the new step
     * @param action the action
     * @param extensionArgs the arguments for the extensions, null for none
     * @return the id of the new step
     * @throws IllegalArgumentException if the ticket is unknown, the action is refused or a mandatory field is missing
     */
    int applyAction( int ticketId, MutableReaStepData reaStepData, ReaStepTextVO text, ActionVO action, @Nullable ExtensionArguments extensionArgs );
}
