package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The description of a step, a short line of text shown in the list of steps, for example the
 * change of a field "old -&gt; new".
 */
public class ReaStepFieldDescription extends ReaStepField<String>
{
    /** The key. */
    public static final String KEY = "description";

    /**
     * Create a new field.
     */
    public ReaStepFieldDescription()
    {
        super( KEY, "" );
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfLengthExceedsLimit( value, 255 );
    }
}
