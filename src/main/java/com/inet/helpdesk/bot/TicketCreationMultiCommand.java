/*
 * Handles the bot command "newticket" by splitting the stripped message at its first line break
 * into subject and text and creating a ticket through the ticket manipulator.
 */
package com.inet.helpdesk.bot;

import com.inet.collaboration.bot.BotCommand;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.permissions.AccessDeniedException;

/**
 * The bot command "newticket", a message of several lines: the current user creates a ticket with the first line as
 * its subject and the following lines as its text (the subject if there are none).
 */
public class TicketCreationMultiCommand implements BotCommand
{
    @Override
    public String getName()
    {
        return "newticket";
    }

    @Override
    public String getDescription()
    {
        return TicketInfoBotCommand.MSG.getMsg( "bot.newticket.description" );
    }

    @Override
    public String execute( String arguments )
    {
        String message = arguments == null ? "" : arguments.strip();
        if( message.isEmpty() )
        {
            // An empty or null message answers the usage text instead of creating an empty ticket.
            return getDescription();
        }
        int lineEnd = message.indexOf( '\n' );
        String subject = ( lineEnd < 0 ? message : message.substring( 0, lineEnd ) ).strip();
        // Example: "Printer broken\nPrints blank pages" gives subject "Printer broken" and text
        // "Prints blank pages"; a single line such as "VPN down" is both. Because the message is
        // stripped, text after a line break is never empty.
        String text = lineEnd < 0 ? subject : message.substring( lineEnd + 1 ).strip();
        try
        {
            TicketVO ticket = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( text, false ), MutableTicketData.ofSingle( Tickets.FIELD_SUBJECT, subject ), null,
                                                                          null );
            return TicketInfoBotCommand.MSG.getMsg( "bot.newticket.created", String.valueOf( ticket.getID() ) );
        }
        catch( AccessDeniedException | IllegalArgumentException e )
        {
            // Only denied access and rejected arguments become a failure reply with the exception
            // message; other exceptions propagate.
            return TicketInfoBotCommand.MSG.getMsg( "bot.newticket.failed", e.getMessage() );
        }
    }
}
