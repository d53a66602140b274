package com.inet.helpdesk.config;

/**
 * The words that mark a ticket id in a mail subject, stored under
 * {@link HDConfigKeys#TICKET_ID_DEF_LIST}. The first one is written into the subjects of sent
 * mails; all of them are recognised in received ones.
 */
public class TicketIdDefList extends ConfigList<String>
{
    private static final long serialVersionUID = 1L;

    /**
     * Reads the list from its stored form.
     * @param str the JSON array
     * @return the list, empty for null or empty input
     */
    public static TicketIdDefList valueOf( String str )
    {
        return valueOf( str, TicketIdDefList.class );
    }
}
