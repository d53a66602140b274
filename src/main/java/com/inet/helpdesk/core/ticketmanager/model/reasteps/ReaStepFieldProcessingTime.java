package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.usersandgroups.api.FieldValidationException;

/**
 * The time in which the step was worked on; null for none.
 */
public class ReaStepFieldProcessingTime extends ReaStepField<ProcessingTime>
{
    /** The key. */
    public static final String KEY = "processingtime";

    /**
     * Create a new field.
     */
    public ReaStepFieldProcessingTime()
    {
        super( KEY, null );
    }

    /**
     * The end must not be before the start.
     */
    @Override
    public void validate( ProcessingTime value )
    {
        super.validate( value );
        if( value != null && value.getEnd() < value.getStart() )
        {
            throw new FieldValidationException( "The end of the processing time is before its start: " + value );
        }
    }
}
