package com.inet.helpdesk.core.ticketmanager.model.reasteps;

import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The parts of the step's text that repeat the text of earlier steps; null if none were found.
 */
public class ReaStepFieldDuplicatedContent extends ReaStepFieldNoFieldChange<List<DuplicateRange>>
{
    /** The key. */
    public static final String KEY = "duplicatedcontent";

    /**
     * Create a new field.
     */
    public ReaStepFieldDuplicatedContent()
    {
        super( KEY, null );
    }

    /**
     * The list and each range with its set of ids are copied.
     */
    @Override
    public List<DuplicateRange> copyValue( List<DuplicateRange> value )
    {
        if( value == null )
        {
            return null;
        }
        List<DuplicateRange> copy = new ArrayList<>( value.size() );
        for( DuplicateRange range : value )
        {
            copy.add( new DuplicateRange( range.getFrom(), range.getTo(), range.getIds() == null ? null : new HashSet<>( range.getIds() ), range.getUid() ) );
        }
        return copy;
    }
}
