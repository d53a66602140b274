package com.inet.helpdesk.webapi.data;

import com.inet.annotations.JsonData;
import com.inet.search.SuggestedValue;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Response data object of the POST request of extension action "search".
 */
@JsonData
public class HelpDeskTicketSearchResponseData
{
    private List<Integer>        ticketIds;      // IDs of the tickets on the requested page, ascending

    private List<SuggestedValue> suggestions;    // search phrases that complete the query

    private boolean              hasMoreResults; // true: there are hits after the requested page

    private HelpDeskTicketSearchResponseData() {}  // private for json mapper

    /**
     * Create an instance of the output object.
     *
     * @param ticketIds the IDs of the tickets on the requested page
     * @param suggestions search phrases that complete the query, may be null
     * @param hasMoreResults whether there are hits after the requested page
     * @return the output object
     */
    public static HelpDeskTicketSearchResponseData from( Set<Integer> ticketIds, List<SuggestedValue> suggestions, boolean hasMoreResults )
    {
        HelpDeskTicketSearchResponseData data = new HelpDeskTicketSearchResponseData();
        data.ticketIds = new ArrayList<>( new TreeSet<>( ticketIds ) );
        data.suggestions = suggestions == null ? new ArrayList<>() : suggestions;
        data.hasMoreResults = hasMoreResults;
        return data;
    }
}
