package com.inet.helpdesk.core.ticketmanager.model.reasteps;

/**
 * The name of the action of the step, for actions whose name is not that of the action list, for example plug-in actions.
 */
public class ReaStepFieldActionLabel extends ReaStepFieldNoFieldChange<String>
{
    /** The key. */
    public static final String KEY = "actionlabel";

    /**
     * Create a new field.
     */
    public ReaStepFieldActionLabel()
    {
        super( KEY, null );
    }
}
