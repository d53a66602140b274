package com.inet.helpdesk;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;

import com.inet.helpdesk.config.DatabaseConfigInfo;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.data.ConnectionFactoryImpl;
import com.inet.helpdesk.data.DBUpdateComponent;
import com.inet.jj.srv.JJServer;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

/**
 * A database of its own for a test: created through the project's schema update (the default structure and the
 * plug-in's structure) and reached through a {@link ConnectionFactoryImpl} that is registered as the plug-in does.
 * Closing it unregisters the factory and drops the database.
 */
public final class TestDatabase implements AutoCloseable {

    /** The MariaDB server of the tests. */
    public static final String     SERVER = "jdbc:mariadb://127.0.0.1:3306/";

    private final String           name;

    private final ConnectionFactory factory;

    private TestDatabase( String name ) throws SQLException {
        this.name = name;
        execute( "DROP DATABASE IF EXISTS " + name );
        DatabaseConfigInfo info = new Json().fromJson( "{\"dbName\":\"HDS\",\"driver\":\"mysql\",\"host\":\"127.0.0.1\",\"catalog\":\"" + name
                        + "\",\"user\":\"root\"}", DatabaseConfigInfo.class );
        new DBUpdateComponent().updateDB( info, null, null, null,
                                          List.of( () -> TestDatabase.class.getResourceAsStream( "/com/inet/helpdesk/plugin/setup/databasestructure.xml" ) ) );
        JJServer jjServer = new JJServer( 0, TestDatabase.class.getClassLoader() );
        jjServer.addUDS( "HDS", null, SERVER + name, "root", "" );
        factory = new ConnectionFactoryImpl( jjServer );
        ServerPluginManager.getInstance().register( ConnectionFactory.class, factory );
    }

    /**
     * Creates the database and registers its connection factory.
     * @param name the name of the database, with the prefix of the test
     * @return the database
     * @throws SQLException if it can not be created
     */
    public static TestDatabase create( String name ) throws SQLException {
        return new TestDatabase( name );
    }

    /**
     * @return the registered connection factory
     */
    public ConnectionFactory getFactory() {
        return factory;
    }

    /**
     * Runs statements on the server as root.
     * @param sqls the statements
     * @throws SQLException if one fails
     */
    public static void execute( String... sqls ) throws SQLException {
        try( Connection con = DriverManager.getConnection( SERVER, "root", "" ); Statement st = con.createStatement() ) {
            for( String sql : sqls ) {
                st.execute( sql );
            }
        }
    }

    @Override
    public void close() throws SQLException {
        ServerPluginManager.getInstance().unregister( ConnectionFactory.class, factory );
        execute( "DROP DATABASE IF EXISTS " + name );
    }
}
