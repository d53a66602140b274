package com.inet.helpdesk.core.ticketmanager.model.reasteps;

/**
 * The name of the user who created the step, as it was shown when the step was created.
 */
public class ReaStepFieldDisplayName extends ReaStepFieldNoFieldChange<String>
{
    /** The key. */
    public static final String KEY = "userdisplayname";

    /**
     * Create a new field.
     */
    public ReaStepFieldDisplayName()
    {
        super( KEY, null );
    }
}
