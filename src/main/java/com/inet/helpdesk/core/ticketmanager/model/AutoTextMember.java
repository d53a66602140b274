package com.inet.helpdesk.core.ticketmanager.model;

import java.util.Objects;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * A user or a group that an auto text is shared with. The members of an auto text are stored as JSON
 * in the column "Memberships" of tblAutoTexts.
 */
public class AutoTextMember
{
    private GUID id;

    private Type type;

    /**
     * For the JSON reading.
     */
    private AutoTextMember()
    {
    }

    /**
     * @param id the id of the user account or of the group
     * @param type whether the id names a user or a group
     */
    public AutoTextMember( GUID id, Type type )
    {
        this.id = id;
        this.type = type;
    }

    /**
     * @return the id of the user account or of the group
     */
    public GUID getId()
    {
        return id;
    }

    /**
     * @return whether the id names a user or a group
     */
    public Type getType()
    {
        return type;
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof AutoTextMember ) )
        {
            return false;
        }
        AutoTextMember other = (AutoTextMember)obj;
        return Objects.equals( id, other.id ) && type == other.type;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( id, type );
    }
}
