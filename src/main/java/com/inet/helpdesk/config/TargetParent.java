package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

/**
 * A group above the group of a {@link TargetEntry}.
 */
@JsonData
public class TargetParent
{
    private GUID   guid;

    private String displayName;

    /**
     * @param guid the id of the group
     * @param displayName the display name of the group
     */
    public TargetParent( GUID guid, String displayName )
    {
        this.guid = guid;
        this.displayName = displayName;
    }
}
