package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The id of the resource the step was done for; null or 0 for none.
 */
public class ReaStepAttributeResId extends ReaStepAttribute<Integer>
{
    /** The key. */
    public static final String KEY = "resid";

    /**
     * Create a new field.
     */
    public ReaStepAttributeResId()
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
