package com.inet.helpdesk.core.ticketmanager.model.argcontainers;

import com.inet.annotations.JsonData;

/**
 * The time in which a rea step was worked on, in milliseconds.
 */
@JsonData
public class ProcessingTime
{
    private long start;

    private long end;

    private ProcessingTime( long start, long end )
    {
        this.start = start;
        this.end = end;
    }

    /**
     * @param time the point in time, null for none
     * @return a processing time that starts and ends at the time, null for null
     */
    public static ProcessingTime of( Long time )
    {
        return time == null ? null : new ProcessingTime( time.longValue(), time.longValue() );
    }

    /**
     * @param start the start
     * @param end the end
     * @return the processing time
     */
    public static ProcessingTime of( long start, long end )
    {
        return new ProcessingTime( start, end );
    }

    /**
     * @return the start
     */
    public long getStart()
    {
        return start;
    }

    /**
     * @return the end
     */
    public long getEnd()
    {
        return end;
    }

    @Override
    public int hashCode()
    {
        return Long.hashCode( start ) * 31 + Long.hashCode( end );
    }

    @Override
    public boolean equals( Object obj )
    {
        return obj instanceof ProcessingTime && ( (ProcessingTime)obj ).start == start && ( (ProcessingTime)obj ).end == end;
    }

    @Override
    public String toString()
    {
        return start + "-" + end;
    }
}
