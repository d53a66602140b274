package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;

import java.util.HashSet;
import java.util.Objects;

/**
 * A part of the text of a rea step that repeats the text of earlier steps: its positions, the ids
 * of the steps it repeats and an id that names the part.
 */
@JsonData
public class DuplicateRange
{
    private int              from;

    private int              to;

    private HashSet<Integer> ids;

    private GUID             uid;

    /**
     * @param from the first position
     * @param to the last position
     * @param ids the ids of the steps whose text is repeated
     * @param uid the id of the part, null if it has none yet
     */
    public DuplicateRange( int from, int to, HashSet<Integer> ids, GUID uid )
    {
        this.from = from;
        this.to = to;
        this.ids = ids;
        this.uid = uid;
    }

    /**
     * @return the first position
     */
    public int getFrom()
    {
        return from;
    }

    /**
     * @return the last position
     */
    public int getTo()
    {
        return to;
    }

    /**
     * @return the ids of the steps whose text is repeated; the set itself, not a copy
     */
    public HashSet<Integer> getIds()
    {
        return ids;
    }

    /**
     * @return the id of the part, null if it has none
     */
    public GUID getUid()
    {
        return uid;
    }

    @Override
    public int hashCode()
    {
        return Objects.hash( Integer.valueOf( from ), Integer.valueOf( to ), ids, uid );
    }

    @Override
    public boolean equals( Object obj )
    {
        if( !( obj instanceof DuplicateRange ) )
        {
            return false;
        }
        DuplicateRange other = (DuplicateRange)obj;
        return from == other.from && to == other.to && Objects.equals( ids, other.ids ) && Objects.equals( uid, other.uid );
    }
}
