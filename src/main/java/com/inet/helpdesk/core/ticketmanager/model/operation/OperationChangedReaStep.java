package com.inet.helpdesk.core.ticketmanager.model.operation;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Wrapper for a to be changed ReaStep. Only used during an update of a Ticket.
 */
public interface OperationChangedReaStep
{

    void setText( MutableReaStepText replaceText );

    /**
     * A null text means this change leaves the step's text alone; the initial-step lookup then
     * falls back to the stored text.
     */
    @Nullable
    MutableReaStepText getText();

    int getReaStepId();

    @Nonnull
    MutableReaStepData getChangedFields();

}
