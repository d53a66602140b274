/*
 * Converts between minutes and h:mm text. Format rounds any Number to whole minutes and writes the
 * hours, a colon and two-digit minutes, with a leading minus for negative values. Parse reads an
 * optional minus and digits. When a colon followed by a digit comes next, the first digits become
 * hours and the second run becomes minutes.
 */
package com.inet.helpdesk.i18n;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;

/**
 * Formats a number of minutes as hours and minutes, for example 125 as "2:05" and -90 as "-1:30";
 * parses such a text (or a plain number of minutes) back to a Long of minutes.
 */
public class MinuteFormat extends Format
{
    private static final long serialVersionUID = 1L;

    /**
     * {@inheritDoc}
     */
    @Override
    public StringBuffer format( Object obj, StringBuffer toAppendTo, FieldPosition pos )
    {
        if( !( obj instanceof Number ) )
        {
            throw new IllegalArgumentException( "Cannot format " + obj + " as minutes" );
        }
        // Rounds half up on the double: 2.5 gives 3, and -0.4 gives 0, which is written without a
        // sign.
        long minutes = Math.round( ( (Number)obj ).doubleValue() );
        if( minutes < 0 )
        {
            toAppendTo.append( '-' );
            minutes = -minutes;
        }
        long rest = minutes % 60;
        // Hours are not wrapped at 24: 1500 gives "25:00", and 125 gives "2:05" through the
        // padding zero.
        return toAppendTo.append( minutes / 60 ).append( ':' ).append( rest < 10 ? "0" : "" ).append( rest );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Object parseObject( String source, ParsePosition pos )
    {
        int start = pos.getIndex();
        int i = start;
        boolean negative = i < source.length() && source.charAt( i ) == '-';
        if( negative )
        {
            i++;
        }
        long hours = 0;
        long minutes = 0;
        int digits = 0;
        // Without a colon the digits are the minutes: "90" gives 90.
        for( ; i < source.length() && Character.isDigit( source.charAt( i ) ); i++, digits++ )
        {
            minutes = minutes * 10 + ( source.charAt( i ) - '0' );
        }
        // No digit, as in "" or "-", leaves the index unchanged and sets the error index, which
        // signals failure to Format.
        if( digits == 0 )
        {
            pos.setErrorIndex( i );
            return null;
        }
        // A colon counts only before a digit, so "2:" gives 2 minutes with the index at the colon.
        // The minutes are not capped: "1:75" gives 135.
        if( i + 1 < source.length() && source.charAt( i ) == ':' && Character.isDigit( source.charAt( i + 1 ) ) )
        {
            hours = minutes;
            minutes = 0;
            for( i++; i < source.length() && Character.isDigit( source.charAt( i ) ); i++ )
            {
                minutes = minutes * 10 + ( source.charAt( i ) - '0' );
            }
        }
        pos.setIndex( i );
        // "-1:30" gives 1*60+30 = 90, negated to -90.
        long total = hours * 60 + minutes;
        return Long.valueOf( negative ? -total : total );
    }
}
