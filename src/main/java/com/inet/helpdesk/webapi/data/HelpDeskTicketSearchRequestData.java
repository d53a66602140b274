package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.http.servlet.ClientLocale;

import java.util.Locale;

/**
 * Data object used as input for the POST request of extension action "search".
 */
@JsonData
public class HelpDeskTicketSearchRequestData
{
    private String query;       // the search phrase, as typed in the search field of the client

    private int    start = 0;   // the number of hits to skip

    private int    limit = 100; // the most hits to return

    private Locale locale;      // the locale the phrase is written in, e.g. "de" or "en_US"

    private HelpDeskTicketSearchRequestData() {}  // private for json mapper

    /**
     * @return the search phrase, "" if none is given
     */
    public String getQuery()
    {
        return query == null ? "" : query;
    }

    /**
     * @return the number of hits to skip, 0 if none is given
     */
    public int getStart()
    {
        return start;
    }

    /**
     * @return the most hits to return, 100 if none is given
     */
    public int getLimit()
    {
        return limit;
    }

    /**
     * @return the locale of the search phrase, the locale of the request if none is given
     */
    public Locale getLocale()
    {
        return locale == null ? ClientLocale.getThreadLocale() : locale;
    }
}
