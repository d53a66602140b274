package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Whether the step has a text.
 */
public class ReaStepAttributeHasText extends ReaStepAttribute<Boolean>
{
    /** The key. */
    public static final String KEY = "hastext";

    /**
     * Create a new field.
     */
    public ReaStepAttributeHasText()
    {
        super( KEY, Boolean.FALSE );
    }

    @Override
    public void validate( Boolean value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
    }
}
