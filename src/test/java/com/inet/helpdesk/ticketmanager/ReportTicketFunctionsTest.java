/*
 * Checks the report engine's ticket functions against a real ticket. The reporting plug-in
 * registration adds its extensions to the plug-in manager, and a ticket is created as the
 * fixture's end user. The functions are called first as that owner and then as an unrelated user,
 * who gets false, no step ids and empty text. The finally block clears a set of report config keys
 * and removes only the extensions that appeared during the test, by comparing them with snapshots
 * taken at the start.
 */
package com.inet.helpdesk.ticketmanager;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.plugins.reporting.server.ReportingServerPluginRegistration;
import com.inet.http.PluginServlet;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.Engine;
import com.inet.report.PropertiesChecker;
import com.inet.report.cache.Cache;
import com.inet.report.formula.UserDefinedFunction;
import com.inet.usersandgroups.api.user.UserAccountScope;

/**
 * The report functions on tickets answer with the current user's read access, through the reporting registration
 * and the ticket manager as the plug-in joins them.
 */
class ReportTicketFunctionsTest
{
    @Test
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    void ticketFunctionsAnswerWithTheCurrentUsersReadAccess() throws Exception
    {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // A raw class array lets the loops snapshot and later unregister the extensions of each
        // type without generics, hence the suppressed warnings.
        Class[] types = { UserDefinedFunction.class, PluginServlet.class, PropertiesChecker.class };
        List<List<Object>> before = new ArrayList<>();
        for( Class type : types )
        {
            // The snapshot is taken outside the try, so finally can tell which extensions the
            // reporting registration added.
            before.add( spm.get( type ) );
        }
        try( TicketManagerFixture fixture = new TicketManagerFixture( "hd_test_rp_tickets" ) )
        {
            // registerExtension is called before init, each on a new registration object.
            new ReportingServerPluginRegistration().registerExtension( spm );
            new ReportingServerPluginRegistration().init( spm );
            // The engine comes from the report cache with empty properties; its callFunction runs
            // the registered user-defined functions by name.
            Engine engine = Cache.getEngine( "test", new Properties() );
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, "Printer" );
            data.put( Tickets.FIELD_CATEGORY_ID, Integer.valueOf( 3 ) );
            try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
            {
                // The step text holds an escaped ampersand: GetReaStepText returns it unchanged,
                // while GetReaStepPlainText returns "No & paper".
                TicketVO ticket = TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "<p>No &amp; paper</p>", true ), data, null, null );
                assertEquals( Boolean.TRUE, engine.callFunction( "HasReadAccessToTicket", ticket.getID() ) );
                assertEquals( Boolean.TRUE, engine.callFunction( "HasReadAccessToTickets", new int[] { ticket.getID() } ) );
                Integer[] steps = (Integer[])engine.callFunction( "GetReaStepIDs", ticket.getID() );
                // A new ticket has exactly one step, its initial one.
                assertArrayEquals( new Integer[] { Integer.valueOf( ticket.getInitialReaStepID() ) }, steps );
                assertEquals( "<p>No &amp; paper</p>", engine.callFunction( "GetReaStepText", steps[0] ) );
                // Compared after trim(), so only the unescaped content counts, not leading or
                // trailing whitespace.
                assertEquals( "No & paper", ( (String)engine.callFunction( "GetReaStepPlainText", steps[0] ) ).trim() );

                try( UserAccountScope stranger = UserAccountScope.create( TicketManagerFixture.createUser( "Stranger" ).getID() ) )
                {
                    // A user with no relation to the ticket gets false, an empty array and an
                    // empty string instead of an exception.
                    assertEquals( Boolean.FALSE, engine.callFunction( "HasReadAccessToTickets", new int[] { ticket.getID() } ) );
                    assertEquals( 0, ( (Integer[])engine.callFunction( "GetReaStepIDs", ticket.getID() ) ).length );
                    assertEquals( "", engine.callFunction( "GetReaStepText", steps[0] ) );
                }
            }
        }
        finally
        {
            for( ConfigKey key : new ConfigKey[] { ConfigKey.RELOAD_ON_NEW_REQUEST, ConfigKey.ROWSOURCE_CACHE_ENABLED, ConfigKey.CACHE_TYPE,
                            ConfigKey.STOP_AFTER_PAGE, ConfigKey.ROW_LIMIT } )
            {
                // Writes null for each listed key, so values left in the current configuration by
                // the report engine do not reach later tests.
                ConfigurationManager.getInstance().getCurrent().put( key, null );
            }
            for( int i = 0; i < types.length; i++ )
            {
                for( Object extension : spm.get( types[i] ) )
                {
                    // Only extensions missing from the snapshot are removed, which leaves those of
                    // other tests registered.
                    if( !before.get( i ).contains( extension ) )
                    {
                        spm.unregister( types[i], extension );
                    }
                }
            }
        }
    }
}
