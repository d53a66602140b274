package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The id of the ticket the step is shown in; for a step moved to the bundle master this is the master.
 */
public class ReaStepAttributeBunId extends ReaStepAttribute<Integer>
{
    /** The key. */
    public static final String KEY = "bunid";

    /**
     * Create a new field.
     */
    public ReaStepAttributeBunId()
    {
        super( KEY, null );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value.intValue() );
    }
}
