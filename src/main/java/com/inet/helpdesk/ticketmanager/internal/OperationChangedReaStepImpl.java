package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedReaStep;

import javax.annotation.Nullable;

/**
 * A change of an existing step by an operation: a new text and changed fields.
 */
public class OperationChangedReaStepImpl implements OperationChangedReaStep
{
    private final int                reaStepId;

    private MutableReaStepText       text;

    private final MutableReaStepData changedFields = new MutableReaStepData();

    /**
     * @param reaStepId the id of the step
     * @param text the new text, null to keep the text
     */
    public OperationChangedReaStepImpl( int reaStepId, @Nullable MutableReaStepText text )
    {
        this.reaStepId = reaStepId;
        this.text = text;
    }

    @Override
    public void setText( MutableReaStepText replaceText )
    {
        this.text = replaceText;
    }

    @Override
    public MutableReaStepText getText()
    {
        return text;
    }

    @Override
    public int getReaStepId()
    {
        return reaStepId;
    }

    @Override
    public MutableReaStepData getChangedFields()
    {
        return changedFields;
    }
}
