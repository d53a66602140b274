/*
 * Holds the id, attributes, fields and text of a step that an operation will add. All values are
 * fixed in the constructor, and the getters return the same mutable objects, so changes to them
 * alter the pending step. OperationChangedTicketImpl.addReaStep creates these with a generated id.
 */
package com.inet.helpdesk.ticketmanager.internal;

import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

import javax.annotation.Nonnull;

/**
 * A step to be added by an operation.
 */
public class OperationNewReaStepImpl implements OperationNewReaStep
{
    private final int                      reaStepId;

    private final MutableReaStepAttributes attributes;

    private final MutableReaStepData       fields;

    private final MutableReaStepText       text;

    /**
     * @param reaStepId the id the step gets
     * @param attributes the attributes
     * @param fields the fields
     * @param text the text
     */
    public OperationNewReaStepImpl( int reaStepId, @Nonnull MutableReaStepAttributes attributes, @Nonnull MutableReaStepData fields, @Nonnull MutableReaStepText text )
    {
        // The given objects are stored as references, so later changes the caller makes to them
        // show in this step.
        this.reaStepId = reaStepId;
        this.attributes = attributes;
        this.fields = fields;
        this.text = text;
    }

    @Override
    public int getReaStepId()
    {
        return reaStepId;
    }

    @Override
    public MutableReaStepText getText()
    {
        return text;
    }

    @Override
    public MutableReaStepData getFields()
    {
        return fields;
    }

    @Override
    public MutableReaStepAttributes getAttributes()
    {
        return attributes;
    }
}
