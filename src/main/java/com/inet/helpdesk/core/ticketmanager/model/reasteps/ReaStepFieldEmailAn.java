package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The receivers of the mail the step was sent as, separated by ';'.
 */
public class ReaStepFieldEmailAn extends ReaStepFieldNoFieldChange<String>
{
    /** The key. */
    public static final String KEY = "emailan";

    /**
     * Create a new field.
     */
    public ReaStepFieldEmailAn()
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
