package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * The id of the ticket the step was created for.
 */
public class ReaStepAttributeOrgBunId extends ReaStepAttribute<Integer>
{
    /** The key. */
    public static final String KEY = "orgbunid";

    /**
     * Create a new field.
     */
    public ReaStepAttributeOrgBunId()
    {
        super( KEY, null );
    }

    @Override
    public void validate( Integer value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
        BasicFieldValidation.throwIfNegative( value.intValue() );
    }
}
