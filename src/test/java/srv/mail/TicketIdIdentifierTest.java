/*
 * Checks how TicketIdIdentifier.testForIDs finds a ticket number in a mail subject. The number
 * must follow one of the ticket words from the global configuration, and the letters after the
 * digits must fit it. The method returns -1 when nothing fits or the subject is null. After a
 * call, idsString shows the word in the form the current configuration writes. When a server id is
 * configured, it must follow the letters exactly.
 */
package srv.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;

class TicketIdIdentifierTest {

    @Test
    void findsTheEncodedIdAfterATicketIdWord() throws Exception {
        ConfigurationManager.getInstance().setCurrent( new Configuration( null ) );
        assertEquals( 12, TicketIdIdentifier.testForIDs( "Re: AW: [TicketID 12KI] Printer broken" ) );
        // The ticket word is matched regardless of case.
        assertEquals( 4711, TicketIdIdentifier.testForIDs( "Fwd: ticketid 4711NGPJ" ) );
        assertEquals( "TicketID", TicketIdIdentifier.idsString[0] );
        assertEquals( -1, TicketIdIdentifier.testForIDs( "Printer broken since 12 days" ) );
        // The digits alone are not enough: 12KA is refused where 12KI gives 12.
        assertEquals( -1, TicketIdIdentifier.testForIDs( "[TicketID 12KA] wrong check letter" ) );
        assertEquals( -1, TicketIdIdentifier.testForIDs( null ) );
        // Two U+0130 characters, each of which turns into two characters when lower-cased, do not
        // stop the id after them from being found.
        assertEquals( 12, TicketIdIdentifier.testForIDs( "\u0130\u0130 [TicketID 12KI]" ) );

        // configured words and a server id: the first word is the one written, the server id must follow
        Configuration config = new Configuration( null );
        config.put( HDConfigKeys.TICKET_ID_DEF_LIST, "[\"Ticket No\",\"TicketID\"]" );
        config.put( HDConfigKeys.TICKET_ID_SERVER_UID, "HD1" );
        ConfigurationManager.getInstance().setCurrent( config );
        // The configured "Ticket No" is written as "Ticket-No", and that form is recognised.
        assertEquals( 12, TicketIdIdentifier.testForIDs( "[Ticket-No 12KIHD1]" ) );
        assertEquals( "Ticket-No", TicketIdIdentifier.idsString[0] );
        assertEquals( 12, TicketIdIdentifier.testForIDs( "[TicketID 12KIHD1]" ) );
        // Without the configured server id the subject is refused, and extra characters after it
        // are refused too.
        assertEquals( -1, TicketIdIdentifier.testForIDs( "[TicketID 12KI]" ) );
        assertEquals( -1, TicketIdIdentifier.testForIDs( "[TicketID 12KIHD12]" ) );
    }
}
