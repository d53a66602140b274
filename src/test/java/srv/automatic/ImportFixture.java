/*
 * Builds and tears down what the import tests run against. It sets up a HelpDesk database and a
 * source database, an in-memory LDAP server on a loopback port, and a fresh configuration that
 * names both databases and the directory. It also registers the user fields, the user manager
 * factory and the data import connector with the plug-in manager. The constructor first makes the
 * new configuration current, so everything created after it reads these settings. Each
 * registration is recorded, and close undoes them all before it stops the server, closes both
 * databases and restores the configuration that was current before. The helpers add directory
 * entries, run source SQL, change settings and create accounts while the fixture is open.
 */
package srv.automatic;

import java.net.InetAddress;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.core.utils.SecurityUtils;
import com.inet.helpdesk.data.DataImportConnectorImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManagerFactory;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.UserManagerFactory;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSearchRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.LDAPException;
import com.unboundid.ldap.sdk.ResultCode;
import com.unboundid.ldap.sdk.controls.SimplePagedResultsControl;

/**
 * What the import tests run against: the HelpDesk database and a source database in MariaDB (the tables of the
 * source are those of the schema, filled by the test), an in-memory LDAP server on a loopback port that the settings
 * name (schema checking off; it can refuse the paged search), the settings of the connections, and the user fields,
 * user manager and data import connector registered as the plug-in registers them.
 */
final class ImportFixture implements AutoCloseable {

    /**
     * Base DN of the directory. Every entry that tests add lies below it.
     */
    static final String                 BASE = "dc=example,dc=com";

    /**
     * The HelpDesk database, named by the prefix; the settings call it HDS.
     */
    final TestDatabase                  db;

    /**
     * The source database, named by the prefix plus "_src"; the settings call it SRC.
     */
    final TestDatabase                  source;

    private final String                sourceName;

    final InMemoryDirectoryServer       ldap;

    /** Whether the LDAP server refuses searches with the paged results control. */
    volatile boolean                    refusePaging;

    /**
     * Field initializers run before the constructor body, so this holds the configuration that was
     * current before the constructor replaces it.
     */
    private final Configuration         before = ConfigurationManager.getInstance().getCurrent();

    private final Configuration         settings = new Configuration( null );

    /**
     * Pairs of type and extension, in the order they were registered, for close to unregister.
     */
    private final List<Object[]>        registered = new ArrayList<>();

    ImportFixture( String prefix ) throws Exception {
        // Set first, so that the databases and managers created below read this configuration.
        ConfigurationManager.getInstance().setCurrent( settings );
        sourceName = prefix + "_src";
        source = TestDatabase.create( sourceName );
        // The source is taken out of the ConnectionFactory registrations. Imports reach it only
        // through the SRC entry of the database settings.
        ServerPluginManager.getInstance().unregister( ConnectionFactory.class, source.getFactory() );
        db = TestDatabase.create( prefix );

        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig( BASE );
        // With no schema, entries of any object class and attribute are accepted, such as computer
        // with managedBy.
        config.setSchema( null );
        // These are the bind DN and password that the "dir" settings below give the import.
        config.addAdditionalBindCredentials( "cn=admin," + BASE, "secret" );
        // Port 0 lets the system choose a free port, which getListenPort reports after listening
        // starts.
        config.setListenerConfigs( InMemoryListenerConfig.createLDAPConfig( "ldap", InetAddress.getLoopbackAddress(), 0, null ) );
        config.addInMemoryOperationInterceptor( new InMemoryOperationInterceptor() {
            @Override
            public void processSearchRequest( InMemoryInterceptedSearchRequest request ) throws LDAPException {
                // Tests switch refusePaging on to make the directory reject paged searches while
                // still answering plain ones.
                if( refusePaging && request.getRequest().hasControl( SimplePagedResultsControl.PAGED_RESULTS_OID ) ) {
                    throw new LDAPException( ResultCode.UNAVAILABLE_CRITICAL_EXTENSION, "no paged search" );
                }
            }
        } );
        ldap = new InMemoryDirectoryServer( config );
        // The base entry must exist before any entry below it can be added.
        ldap.add( "dn: " + BASE, "objectClass: domain", "dc: example" );
        ldap.startListening();

        // The connection "dir" points at the port chosen above. The password is stored in its
        // encoded form, as the settings hold passwords.
        settings.put( HDConfigKeys.LDAP_CONNECTION_INFOS, "{\"dir\":{\"host\":\"127.0.0.1\",\"port\":" + ldap.getListenPort() + ",\"user\":\"cn=admin," + BASE
            + "\",\"password\":\"" + SecurityUtils.encodePassword( "secret".toCharArray() ) + "\",\"domaene\":\"DOM\",\"searchContext\":\"" + BASE + "\"}}" );
        settings.put( HDConfigKeys.DB_CONFIGS, "[" + database( "HDS", prefix ) + "," + database( "SRC", prefix + "_src" ) + "]" );

        HDUsersAndGroups.getUserFieldsForRegistration().forEach( field -> register( UserField.class, field ) );
        register( UserManagerFactory.class, new HelpDeskUserManagerFactory() );
        ( (ConnectionCreationListener)UserManager.getInstance() ).connectionCreated(); // as the plug-in's connection listener does
        register( DataImportConnector.class, new DataImportConnectorImpl() );
        // Reloaded after the databases exist, so both managers read the new HelpDesk database.
        LocationManager.getInstance().reloadFromDatabase();
        UserGroupVOManager.getInstance().reloadFromDatabase();
    }

    /**
     * A MySQL connection entry on the local host for user root, with the given name and catalog.
     */
    private static String database( String name, String catalog ) {
        return "{\"dbName\":\"" + name + "\",\"driver\":\"mysql\",\"host\":\"127.0.0.1\",\"catalog\":\"" + catalog + "\",\"user\":\"root\"}";
    }

    /**
     * Registers with the plug-in manager and remembers the pair for close.
     */
    private <T> void register( Class<T> type, T extension ) {
        ServerPluginManager.getInstance().register( type, extension );
        registered.add( new Object[] { type, extension } );
    }

    /**
     * @param name the name of a setting
     * @param json its value
     */
    void setting( String name, String json ) {
        settings.put( name, json );
    }

    /**
     * Adds entries to the directory, each given by its lines.
     */
    void ldif( String... lines ) throws Exception {
        ldap.add( lines );
    }

    /**
     * Runs statements in the source database.
     */
    void sourceSql( String... sqls ) throws SQLException {
        for( String sql : sqls ) {
            // Puts USE of the source catalog ahead of each statement, so its unqualified table
            // names resolve in the source database.
            TestDatabase.execute( "USE " + sourceName, sql );
        }
    }

    /**
     * Creates an account that the licence allows (an administrator account) with a system login and an import name.
     */
    static UserAccount account( String login, String importName, boolean active ) {
        MutableUserData data = new MutableUserData();
        data.put( HDUsersAndGroups.FIELD_IMPORT_NAME, importName );
        // Location and group 0 are set so the account is created with both fields filled.
        data.put( HDUsersAndGroups.FIELD_LOCATION_ID, 0 );
        data.put( HDUsersAndGroups.FIELD_GROUP_ID, 0 );
        UserManager manager = UserManager.getInstance();
        // An administrator account, which the licence allows, with a login of type "system".
        UserAccount account = manager.createUserAccount( UserAccountType.Administrator, data, new LoginSettings( "system", login, null ) );
        if( !active ) {
            manager.setUserAccountInactive( account.getID() );
        }
        // Read again, so that the returned account shows the inactive state.
        return manager.getUserAccount( account.getID() );
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    @Override
    public void close() throws SQLException {
        // Unregisters in registration order, by the same objects the constructor registered.
        for( Object[] entry : registered ) {
            ServerPluginManager.getInstance().unregister( (Class)entry[0], entry[1] );
        }
        // The argument true also closes the open client connections.
        ldap.shutDown( true );
        db.close();
        source.close();
        // Restores the configuration that was current when the fixture was created.
        ConfigurationManager.getInstance().setCurrent( before );
    }
}
