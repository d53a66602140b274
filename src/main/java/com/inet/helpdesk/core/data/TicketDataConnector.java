package com.inet.helpdesk.core.data;

/**
 * The connector of the tickets for the server's older parts.
 */
public interface TicketDataConnector
{
    /**
     * Which automatic mails a change of a ticket sends.
     */
    enum MailNotification
    {
        /** all mails the action sends */
        ALWAYS,
        /** the mails to the supporters, none to the end user */
        NO_MAILS_TO_ENDUSER,
        /** no mail */
        NEVER
    }
}
