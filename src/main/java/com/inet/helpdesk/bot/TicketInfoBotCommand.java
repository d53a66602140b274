/*
 * Handles the bot command "ticket": parses a ticket number, with or without a leading "#", reads
 * that ticket and answers one message with its subject, status, resource and owner. MSG here holds
 * the texts the other bot commands of this package use as well.
 */
package com.inet.helpdesk.bot;

import com.inet.classloader.I18nMessages;
import com.inet.collaboration.bot.BotCommand;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The bot command "ticket &lt;id&gt;": shows the subject, status, resource and owner of a ticket the current user may
 * read.
 */
public class TicketInfoBotCommand implements BotCommand
{
    /** The texts of the bot commands. */
    static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.bot.i18n.LanguageResources", TicketInfoBotCommand.class );

    @Override
    public String getName()
    {
        return "ticket";
    }

    @Override
    public String getDescription()
    {
        return MSG.getMsg( "bot.ticketinfo.description" );
    }

    @Override
    public String execute( String arguments )
    {
        String id = arguments == null ? "" : arguments.strip();
        // Accepts "#42" as well as "42"; the stripped string, not the parsed number, is echoed in
        // the answers, so "#042" is reported as "042".
        if( id.startsWith( "#" ) )
        {
            id = id.substring( 1 );
        }
        int ticketId;
        try
        {
            ticketId = Integer.parseInt( id );
        }
        catch( NumberFormatException e )
        {
            // Anything that is not an int, including an empty argument, answers the usage text.
            return getDescription();
        }
        TicketVO ticket = TicketManager.getReader().getTicket( ticketId );
        if( ticket == null )
        {
            // A null ticket, whatever the reason, is reported as not found with the given number.
            return MSG.getMsg( "bot.ticket.notfound", id );
        }
        StatusVO status = StatusManager.getInstance().get( ticket.getStatusID() );
        // An unknown status falls back to its numeric ID instead of failing.
        return MSG.getMsg( "bot.ticket.info", id, ticket.getSubject(), status == null ? String.valueOf( ticket.getStatusID() ) : status.getDisplayValue(),
                           resourceName( ticket.getResourceID() ), ownerName( ticket.getOwnerID() ) );
    }

    private static String resourceName( GUID resourceID )
    {
        // A missing ID and an ID without a group both give the "none" text, so the info message
        // gets all five values.
        UserGroupInfo resource = resourceID == null ? null : UserGroupManager.getInstance().getGroup( resourceID );
        return resource == null ? MSG.getMsg( "bot.ticket.none" ) : resource.getDisplayName();
    }

    private static String ownerName( GUID ownerID )
    {
        UserAccount owner = ownerID == null ? null : UserManager.getInstance().getUserAccount( ownerID );
        return owner == null ? MSG.getMsg( "bot.ticket.none" ) : owner.getDisplayName();
    }
}
