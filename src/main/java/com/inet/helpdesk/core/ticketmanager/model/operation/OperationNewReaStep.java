package com.inet.helpdesk.core.ticketmanager.model.operation;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;

import javax.annotation.Nonnull;

/**
 * Wrapper for a ReaStep to be added. Only used during an update of a Ticket.
 */
public interface OperationNewReaStep
{
    /**
     * @return the id the new step gets
     */
    int getReaStepId();

    /**
     * @return the text of the new step
     */
    @Nonnull
    MutableReaStepText getText();

    /**
     * @return the fields of the new step
     */
    @Nonnull
    MutableReaStepData getFields();

    /**
     * @return the attributes of the new step
     */
    @Nonnull
    MutableReaStepAttributes getAttributes();
}
