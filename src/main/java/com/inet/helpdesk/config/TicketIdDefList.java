package com.inet.helpdesk.config;

import java.util.ArrayList;

/**
 * The texts that mark a ticket id in the subject of a mail, for example "TicketID"; the first one
 * is used in the mails the server sends. Stored as JSON under {@link HDConfigKeys#TICKET_ID_DEF_LIST}.
 */
public class TicketIdDefList extends ArrayList<String>
{
    private static final long serialVersionUID = 1L;
}
