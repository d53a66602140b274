package com.inet.helpdesk.plugins.reporting.server.userfunctions;

import com.inet.report.formula.UserDefinedFunction;

/**
 * General helpers for report formulas.
 */
public class ReportingUtilitiesFunctions implements UserDefinedFunction
{
    /**
     * Formula: FormatMinutes(minutes), for the processing times of the rea steps.
     * @param minutes a duration in minutes
     * @return the duration as hours and minutes, for example "1:05" for 65 and "-0:30" for -30
     */
    public String formatMinutes( int minutes )
    {
        int abs = Math.abs( minutes );
        return ( minutes < 0 ? "-" : "" ) + abs / 60 + ":" + String.format( "%02d", Integer.valueOf( abs % 60 ) );
    }
}
