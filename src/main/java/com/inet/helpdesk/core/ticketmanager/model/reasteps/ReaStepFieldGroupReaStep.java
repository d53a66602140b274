package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The id of the first step of a group of steps that were created together; null for none.
 */
public class ReaStepFieldGroupReaStep extends ReaStepFieldNoFieldChange<Integer>
{
    /** The key. */
    public static final String KEY = "groupreastep";

    /**
     * Create a new field.
     */
    public ReaStepFieldGroupReaStep()
    {
        super( KEY, null );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        if( value != null )
        {
            BasicFieldValidation.throwIfNegative( value.intValue() );
        }
    }
}
