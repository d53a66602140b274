package com.inet.helpdesk.config;

import java.util.List;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A user or a group chosen as target (for example a member an auto text is shared with), as the client shows it:
 * with the kind of account or group, the display name, and for a group the groups below and above it.
 */
@JsonData
public class TargetEntry
{
    private GUID                guid;

    private Type                entryType;

    private String              typeName;

    private String              displayName;

    private List<TargetChild>   children;

    private List<TargetParent>  parents;

    /**
     * @param guid the id of the user account or of the group
     * @param entryType whether it is a user or a group
     * @param typeName the name of the kind of account or group
     * @param displayName the display name
     */
    public TargetEntry( GUID guid, Type entryType, String typeName, String displayName )
    {
        this.guid = guid;
        this.entryType = entryType;
        this.typeName = typeName;
        this.displayName = displayName;
    }

    /**
     * @return the id of the user account or of the group
     */
    public GUID getGuid()
    {
        return guid;
    }

    /**
     * @return whether it is a user or a group
     */
    public Type getEntryType()
    {
        return entryType;
    }

    /**
     * @param children the groups below the group
     */
    public void setChildren( List<TargetChild> children )
    {
        this.children = children;
    }

    /**
     * @param parents the groups above the group, the nearest first
     */
    public void setParents( List<TargetParent> parents )
    {
        this.parents = parents;
    }
}
