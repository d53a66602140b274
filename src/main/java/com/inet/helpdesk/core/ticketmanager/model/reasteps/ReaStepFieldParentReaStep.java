package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The id of the step this step answers or continues; null for none.
 */
public class ReaStepFieldParentReaStep extends ReaStepFieldNoFieldChange<Integer>
{
    /** The key. */
    public static final String KEY = "parentreastep";

    /**
     * Create a new field.
     */
    public ReaStepFieldParentReaStep()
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
