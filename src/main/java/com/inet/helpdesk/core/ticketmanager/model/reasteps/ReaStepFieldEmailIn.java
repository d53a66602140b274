package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The sender of the mail the step was created from.
 */
public class ReaStepFieldEmailIn extends ReaStepFieldNoFieldChange<String>
{
    /** The key. */
    public static final String KEY = "emailin";

    /**
     * Create a new field.
     */
    public ReaStepFieldEmailIn()
    {
        super( KEY, "" );
    }

    @Override
    public void validate( String value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
    }
}
