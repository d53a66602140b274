package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * Whether the step of a bundled ticket is shown in the bundle.
 */
public class ReaStepAttributeBundleVisible extends ReaStepAttribute<Boolean>
{
    /** The key. */
    public static final String KEY = "bundlevisible";

    /**
     * Create a new field.
     */
    public ReaStepAttributeBundleVisible()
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
