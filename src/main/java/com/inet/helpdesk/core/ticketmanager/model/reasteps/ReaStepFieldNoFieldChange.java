package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;

/**
 * A rea step field whose changes are not recorded as a step of their own.
 *
 * @param <VALUE> the type of the value
 */
public abstract class ReaStepFieldNoFieldChange<VALUE> extends ReaStepField<VALUE>
{
    /**
     * @param key the key
     * @param defaultValue the default value
     */
    public ReaStepFieldNoFieldChange( String key, VALUE defaultValue )
    {
        super( key, defaultValue );
    }

    /**
     * A change of this field adds no step.
     *
     * @return always null
     */
    @Override
    public OperationNewReaStep createFieldChangeReaStep( VALUE oldValue, VALUE newValue, OperationChangedTicket operationForTicket )
    {
        return null;
    }
}
