package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

/**
 * An extension of one action on one ticket, created by a {@link TicketActionExtensionFactory}: it
 * may change the ticket and the new step further while the action is applied.
 */
public interface TicketActionExtension
{
    /**
     * Called while the action is applied, after its step was added.
     *
     * @param action the action
     * @param ticket the change of the ticket
     * @param reaStep the new step of the action, null if the action adds none
     * @param operations the operations the extension may use
     */
    void extendTicketAction( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep, TicketSubOperations operations );
}
