package com.inet.helpdesk.plugins.inventory.server.api.search;

import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * The search tag "archived" of the assets, whose value tells whether an asset is archived.
 */
public class SearchTagArchived extends SearchTag
{
    /** The key of the tag. */
    public static final String KEY   = "archived";

    /** The value of an archived asset. */
    public static final String TRUE  = "true";

    /** The value of an asset that is not archived. */
    public static final String FALSE = "false";

    /**
     * Creates the tag.
     */
    public SearchTagArchived()
    {
        super( KEY, SearchDataType.ID, false, 0 );
    }
}
