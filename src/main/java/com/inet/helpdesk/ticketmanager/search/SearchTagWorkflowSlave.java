package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;

/**
 * The search tag "workflowslave" of the ticket index: whether the ticket is a sub ticket of a workflow (a ticket of a workflow that is not its main ticket), as the
 * number {@link #valueAsInt(boolean)} gives (see TicketVO#isSubTicketInWorkflow()).
 */
public class SearchTagWorkflowSlave extends SearchTag
{
    /**
     * Key of this search tag
     */
    public static final String   KEY   = "workflowslave";

    private static final Integer FALSE = 0;

    private static final Integer TRUE  = 1;

    /**
     * Creates the tag.
     */
    public SearchTagWorkflowSlave()
    {
        super( KEY, SearchDataType.Integer, false, 100, () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( KEY ) );
    }

    /**
     * The value of the tag for a ticket.
     *
     * @param value whether the ticket is a sub ticket of a workflow (a ticket of a workflow that is not its main ticket)
     * @return 1 for true, 0 for false
     */
    public static Integer valueAsInt( boolean value )
    {
        return value ? TRUE : FALSE;
    }
}
