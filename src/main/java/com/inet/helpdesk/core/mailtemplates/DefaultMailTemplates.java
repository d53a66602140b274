package com.inet.helpdesk.core.mailtemplates;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.ServerPluginManager;

/**
 * The mail templates that the server ships. Each is registered as a {@link MailTemplate} extension; its
 * content is a resource "defaults/&lt;name&gt;.html" and "defaults/&lt;name&gt;.txt" beside this class, in
 * the form the template files have (the HTML with the subject as title, the text with the subject as
 * first line). The texts use the placeholder "%aufid%" for the ticket number.
 */
public class DefaultMailTemplates
{
    /**
     * The texts of the mail templates and of their event log.
     */
    public static final I18nMessages MSG                      = new I18nMessages( "com.inet.helpdesk.core.mailtemplates.i18n.LanguageResources", DefaultMailTemplates.class );

    /** A new ticket was received (mail type 1), to the user. */
    public static final String       NEW_TICKET               = "newticket";

    /** A ticket was authorized (mail type 2), to the user. */
    public static final String       TICKET_AUTHORIZED        = "ticketauthorized";

    /** A ticket was authorized (mail type 14), to the resource only. */
    public static final String       TICKET_AUTHORIZED_RESOURCE = "ticketauthorizedresource";

    /** A ticket was closed (mail type 4), to the user. */
    public static final String       TICKET_CLOSED            = "ticketclosed";

    /** A ticket was closed (mail type 16), to the resource only. */
    public static final String       TICKET_CLOSED_RESOURCE   = "ticketclosedresource";

    /** Another action was done on a ticket (mail types 3, 6 and 10), to the user. */
    public static final String       TICKET_CHANGED           = "ticketchanged";

    /** Tickets were linked to a ticket as their master (mail type 15), to the user. */
    public static final String       TICKETS_LINKED           = "ticketslinked";

    /** The sub template put before each mail. */
    public static final String       HEADER                   = "header";

    /** The sub template put after each mail. */
    public static final String       FOOTER                   = "footer";

    private static final String      FLAVOUR_TICKET           = "mailtemplates.flavour.ticket";

    private static final String      FLAVOUR_SUB              = "mailtemplates.flavour.sub";

    /**
     * Registers the shipped templates.
     * @param spm the plug-in manager
     */
    public static void registerDefaultMailTemplates( ServerPluginManager spm )
    {
        spm.register( MailTemplate.class, new MailTemplate( "user", NEW_TICKET, FLAVOUR_TICKET ) );
        spm.register( MailTemplate.class, new MailTemplate( "user", TICKET_AUTHORIZED, FLAVOUR_TICKET, true ) );
        spm.register( MailTemplate.class, new MailTemplate( "resource", TICKET_AUTHORIZED_RESOURCE, FLAVOUR_TICKET, true ) );
        spm.register( MailTemplate.class, new MailTemplate( "user", TICKET_CLOSED, FLAVOUR_TICKET, true ) );
        spm.register( MailTemplate.class, new MailTemplate( "resource", TICKET_CLOSED_RESOURCE, FLAVOUR_TICKET, true ) );
        spm.register( MailTemplate.class, new MailTemplate( "user", TICKET_CHANGED, FLAVOUR_TICKET, true ) );
        spm.register( MailTemplate.class, new MailTemplate( "user", TICKETS_LINKED, FLAVOUR_TICKET ) );
        spm.register( MailTemplate.class, new MailTemplate( "", HEADER, FLAVOUR_SUB, false, true ) );
        spm.register( MailTemplate.class, new MailTemplate( "", FOOTER, FLAVOUR_SUB, false, true ) );
    }

    /**
     * Reads the shipped content of a template.
     * @param name the template name
     * @param set the set the returned data is meant for
     * @param lang the language the returned data is meant for
     * @return the template, null if none with that name is shipped
     * @throws IOException if the resource can not be read
     */
    public static MailTemplateData getDefaultTemplate( String name, String set, String lang ) throws IOException
    {
        if( !MailTemplatesManager.isValidName( name ) )
        {
            return null;
        }
        MailTemplateData data = new MailTemplateData( name, set, lang );
        data.setHtmlData( readResource( name + '.' + MailTemplatesManager.ExtType.html ) );
        data.setTextData( readResource( name + '.' + MailTemplatesManager.ExtType.txt ) );
        return data.getHtmlData() == null && data.getTextData() == null ? null : data;
    }

    private static String readResource( String fileName ) throws IOException
    {
        try( InputStream in = DefaultMailTemplates.class.getResourceAsStream( "defaults/" + fileName ) )
        {
            return in == null ? null : new String( in.readAllBytes(), StandardCharsets.UTF_8 );
        }
    }
}
