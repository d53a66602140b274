package com.inet.helpdesk.plugins.ticketlist.api;

/**
 * The keys of the fields of an edit mask of the ticket list whose values the client renders itself.
 */
public enum TicketFieldRendererId
{
    /** whether the text is HTML ("true" or "false") */
    htmlcontent,
    /** the attachments; the value is the number of added attachments */
    attachments,
    /** the HTML editor of the text */
    htmleditor,
    /** the name of the default font of the editor */
    fontname,
    /** the size of the default font of the editor, for example "10pt" */
    fontsize
}
