package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * The request for the list of auto texts: which auto texts ("visible", "own" or "all") and a search text.
 */
@JsonData
public class AvailableAutoTextsRequest
{
    private String filter;

    private String searchfilter;

    /**
     * @return which auto texts: "visible", "own" or "all"; null for "visible"
     */
    public String getFilter()
    {
        return filter;
    }

    /**
     * @return the search text, null or empty for all
     */
    public String getSearchfilter()
    {
        return searchfilter;
    }
}
