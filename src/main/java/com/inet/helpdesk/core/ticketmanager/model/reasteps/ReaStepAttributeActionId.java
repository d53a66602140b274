package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The id of the action the step was created with.
 */
public class ReaStepAttributeActionId extends ReaStepAttribute<Integer>
{
    /** The key. */
    public static final String KEY = "actionid";

    /**
     * Create a new field.
     */
    public ReaStepAttributeActionId()
    {
        super( KEY, null );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
    }
}
