/*
 * Handles the bot command "search": builds a text search from the phrase in the client's locale,
 * runs it on the ticket search engine and lists the hits by descending ticket ID, at most
 * MAX_LISTED lines plus one line counting the rest.
 */
package com.inet.helpdesk.bot;

import com.inet.collaboration.bot.BotCommand;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReader;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.http.servlet.ClientLocale;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * The bot command "search &lt;words&gt;": searches the tickets with the words as the ticket search does and lists the
 * newest ten the current user may read.
 */
public class TicketSearchBotCommand implements BotCommand
{
    /** The most tickets listed. */
    static final int MAX_LISTED = 10;

    @Override
    public String getName()
    {
        return "search";
    }

    @Override
    public String getDescription()
    {
        return TicketInfoBotCommand.MSG.getMsg( "bot.ticketsearch.description" );
    }

    @Override
    public String execute( String arguments )
    {
        String phrase = arguments == null ? "" : arguments.strip();
        if( phrase.isEmpty() )
        {
            return getDescription();
        }
        TicketReader reader = TicketManager.getReader();
        IndexSearchEngine<Integer> engine = reader.getSearchEngine();
        // The result is copied into a list so it can be sorted; descending IDs give the
        // newest-first order the listing uses.
        List<Integer> ids = new ArrayList<>( engine.simpleSearch( new TextSearchCommandBuilder( engine, phrase ).build( ClientLocale.getThreadLocale() ) ) );
        ids.sort( Comparator.reverseOrder() );
        List<String> lines = new ArrayList<>();
        int more = 0;
        for( Integer id : ids )
        {
            TicketVO ticket = reader.getTicket( id.intValue() );
            // Hits for which the reader returns no ticket are skipped and not counted in the rest
            // either.
            if( ticket == null )
            {
                continue;
            }
            if( lines.size() < MAX_LISTED )
            {
                lines.add( TicketInfoBotCommand.MSG.getMsg( "bot.ticketsearch.found", String.valueOf( id ), ticket.getSubject() ) );
            }
            else
            {
                // Example: 14 hits, 2 of them without a ticket, list 10 tickets and add a line for
                // 2 more.
                more++;
            }
        }
        if( lines.isEmpty() )
        {
            // Also reached when every hit was skipped.
            return TicketInfoBotCommand.MSG.getMsg( "bot.ticketsearch.nothing" );
        }
        if( more > 0 )
        {
            lines.add( TicketInfoBotCommand.MSG.getMsg( "bot.ticketsearch.more", Integer.valueOf( more ) ) );
        }
        return String.join( "\n", lines );
    }
}
