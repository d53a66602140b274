package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;

/**
 * The id of the planned task that created the step; null for none.
 */
public class ReaStepFieldTaskId extends ReaStepFieldNoFieldChange<GUID>
{
    /** The key. */
    public static final String KEY = "taskplannertaskid";

    /**
     * Create a new field.
     */
    public ReaStepFieldTaskId()
    {
        super( KEY, null );
    }

    /**
     * GUIDs are immutable, so the value itself is returned.
     */
    @Override
    public GUID copyValue( GUID value )
    {
        return value;
    }
}
