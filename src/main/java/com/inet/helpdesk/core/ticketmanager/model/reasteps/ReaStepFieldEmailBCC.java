package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The blind copy receivers of the mail the step was sent as, separated by ';'.
 */
public class ReaStepFieldEmailBCC extends ReaStepFieldNoFieldChange<String>
{
    /** The key. */
    public static final String KEY = "emailbcc";

    /**
     * Create a new field.
     */
    public ReaStepFieldEmailBCC()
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
