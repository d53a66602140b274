package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The lump sum charged for the step.
 */
public class ReaStepAttributeLumpSum extends ReaStepAttribute<Double>
{
    /** The key. */
    public static final String KEY = "lumpsum";

    /**
     * Create a new field.
     */
    public ReaStepAttributeLumpSum()
    {
        super( KEY, Double.valueOf( 0 ) );
    }

    @Override
    public void validate( Double value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value.doubleValue() );
    }
}
