package com.inet.helpdesk.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ServerDataConnector;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.data.UserDataConnector;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketManagerFactory;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketview.TicketViewFactory;
import com.inet.helpdesk.core.ticketview.TicketViewManager;
import com.inet.helpdesk.data.valueprovider.QueryValueProvider;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.ticketmanager.TicketManagerFactoryImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fields.user.ValueProviderUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManagerFactory;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerStart;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The start loads the plug-in by its name and runs its life cycle against a new database: the registrations the
 * plug-in makes are in place. It runs in a JVM of its own (see pom.xml), as the plug-in registers into the shared
 * plug-in manager for good.
 */
class PluginStartTest {

    private static final String DB = "hd_test_pl_start";

    @AfterEach
    void dropDatabase() throws Exception {
        dropDatabase( DB );
    }

    /**
     * Drops the database the start created, with its account, and forgets the settings of the start.
     */
    static void dropDatabase( String db ) throws Exception {
        try( Connection con = DriverManager.getConnection( "jdbc:mariadb://127.0.0.1:3306/", "root", "" ); Statement st = con.createStatement() ) {
            st.execute( "DROP DATABASE IF EXISTS " + db );
            st.execute( "DROP USER IF EXISTS '" + db + "'@'localhost', '" + db + "'@'%'" );
        }
        ConfigurationManager.getInstance().setCurrent( new Configuration( null ) );
    }

    /**
     * @return a copy of the sample settings with the database, a free port and a data directory of the test
     */
    static Path settings( Path dir, String db ) throws Exception {
        Path settings = dir.resolve( "helpdesk.properties" );
        String sample = Files.readString( Path.of( "helpdesk.properties" ) );
        Files.writeString( settings, sample.replace( "\"catalog\":\"helpdesk\",\"user\":\"helpdesk\"", "\"catalog\":\"" + db + "\",\"user\":\"" + db + "\"" )
                                           .replaceAll( "(?m)^listener.port=.*$", "listener.port=0" ) + "\nappdata.location=" + dir.resolve( "appdata" ) + "\n" );
        return settings;
    }

    /**
     * The server id that the ticket id migrator gives the settings is written to the settings file, so the next start
     * reads it and ticket 1 keeps its reference in mail subjects (here, in the JVM of its own, as the migrator stays added).
     */
    @Test
    void serverIdOfTheTicketIdsIsKeptInTheSettingsFile( @TempDir Path dir ) throws Exception {
        Path settings = Files.writeString( dir.resolve( "helpdesk.properties" ), "listener.port=0\n" );
        ConfigurationManager.getInstance().setCurrent( new Configuration( settings ) );
        ConfigurationManager.getInstance().addConfigurationMigrator( new TicketIdUidConfigMigrator() );
        String reference = Tickets.getTicketIDForEmailSubject( 1 );
        ConfigurationManager.getInstance().setCurrent( new Configuration( settings ) );
        assertEquals( reference, Tickets.getTicketIDForEmailSubject( 1 ) );
    }

    @Test
    void startRunsTheLifeCycleAndThePluginsPartsAreRegistered( @TempDir Path dir ) throws Exception {
        Path settings = settings( dir, DB );
        // a value provider for the first custom user field, as another plug-in may register one
        ServerPluginManager.getInstance().register( ServerValuesConnector.ValueProvider.class,
                                                    new QueryValueProvider( Field.USERDATA_USERFIELD1.name(), "SELECT 'b', 'Berlin' UNION SELECT 'p', 'Paris'" ) );
        ServerStart start = new ServerStart();
        start.start( settings );
        try {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            assertInstanceOf( TicketManagerFactoryImpl.class, spm.getSingleInstance( TicketManagerFactory.class ) );
            assertNotNull( TicketManager.getReader() );
            assertTrue( spm.get( UserManagerFactory.class ).stream().anyMatch( f -> f instanceof HelpDeskUserManagerFactory ) );
            assertInstanceOf( HelpDeskUserManager.class, UserManager.getInstance() );
            assertTrue( spm.getSingleInstance( ServerDataConnector.class ).isInitialized(), "the server data connector reached the database" );
            assertNotNull( spm.getSingleInstance( ServerValuesConnector.class ) );
            assertNotNull( spm.getSingleInstance( UserDataConnector.class ) );
            assertNotNull( spm.getSingleInstance( TicketDataConnector.class ) );
            assertNotNull( spm.getSingleInstance( TicketViewManager.class ) );
            assertEquals( 6, spm.get( TicketViewFactory.class ).size(), "the six standard views" );
            List<String> webApis = spm.get( WebAPIExtension.class ).stream().map( WebAPIExtension::getExtensionName ).collect( Collectors.toList() );
            assertTrue( webApis.contains( "ticket" ), webApis.toString() );
            assertTrue( !HDConfigKeys.TICKET_ID_SERVER_UID.getCurrent().toString().isEmpty(), "the ticket id migrator gave the server an id" );
            ValueProviderUserFieldDefinition<?> custom1 = DynamicExtensionManager.getInstance().get( FieldDefinition.class ).stream()
                            .filter( d -> d instanceof ValueProviderUserFieldDefinition ).map( d -> (ValueProviderUserFieldDefinition<?>)d ).findFirst().get();
            assertEquals( HDUsersAndGroups.FIELD_CUSTOM_1, custom1.getUserField() );
            String options = new Json().toJson( custom1.getOptions( null, "par", 0, 10 ) );
            assertTrue( options.contains( "Paris" ) && !options.contains( "Berlin" ), options );
            assertEquals( "p", custom1.convertFromString( "{\"value\":\"p\",\"label\":\"Paris\"}" ) );
        } finally {
            start.stop();
        }
    }
}
