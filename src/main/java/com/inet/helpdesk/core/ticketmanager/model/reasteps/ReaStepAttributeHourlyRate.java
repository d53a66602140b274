package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The hourly rate of the work of the step.
 */
public class ReaStepAttributeHourlyRate extends ReaStepAttribute<Double>
{
    /** The key. */
    public static final String KEY = "hourlyrate";

    /**
     * Create a new field.
     */
    public ReaStepAttributeHourlyRate()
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
