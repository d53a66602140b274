package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * The search tag "bundleslave" of the ticket index: whether the ticket is a slave in a bundle (a bundled ticket that is not the master of its bundle), as the
 * number {@link #valueAsInt(boolean)} gives (see TicketVO#isSlaveInBundle()).
 */
public class SearchTagBundleSlave extends SearchTag
{
    /**
     * Key of this search tag
     */
    public static final String   KEY   = "bundleslave";

    private static final Integer FALSE = 0;

    private static final Integer TRUE  = 1;

    /**
     * Creates the tag.
     */
    public SearchTagBundleSlave()
    {
        super( KEY, SearchDataType.Integer, false, 100, () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( KEY ) );
    }

    /**
     * The value of the tag for a ticket.
     *
     * @param value whether the ticket is a slave in a bundle (a bundled ticket that is not the master of its bundle)
     * @return 1 for true, 0 for false
     */
    public static Integer valueAsInt( boolean value )
    {
        return value ? TRUE : FALSE;
    }
}
