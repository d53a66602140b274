package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.id.GUID;

/**
 * The id of the user account that created the step; null for a step of the server.
 */
public class ReaStepAttributeUserId extends ReaStepAttribute<GUID>
{
    /** The key. */
    public static final String KEY = "userid";

    /**
     * Create a new field.
     */
    public ReaStepAttributeUserId()
    {
        super( KEY );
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
