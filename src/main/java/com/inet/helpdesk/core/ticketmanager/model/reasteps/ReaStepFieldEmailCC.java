package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The copy receivers of the mail the step was sent as, separated by ';'.
 */
public class ReaStepFieldEmailCC extends ReaStepFieldNoFieldChange<String>
{
    /** The key. */
    public static final String KEY = "emailcc";

    /**
     * Create a new field.
     */
    public ReaStepFieldEmailCC()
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
