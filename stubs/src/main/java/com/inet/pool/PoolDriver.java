/*
 * Stand-in for the host framework's pooling JDBC driver, which serves the URLs "jdbc:inetpool:<driver URL>": it hands
 * the connection on to the driver of the URL without the "inetpool:" part. It registers itself when the class is
 * loaded.
 */
package com.inet.pool;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;

/**
 * The JDBC driver of the URLs "jdbc:inetpool:...".
 */
public class PoolDriver implements Driver {

    /** The prefix of the URLs this driver serves. */
    public static final String PREFIX = "jdbc:inetpool:";

    static {
        try {
            DriverManager.registerDriver( new PoolDriver() );
        } catch( SQLException e ) {
            throw new ExceptionInInitializerError( e );
        }
    }

    @Override
    public Connection connect( String url, Properties info ) throws SQLException {
        if( !acceptsURL( url ) ) {
            return null;
        }
        return DriverManager.getConnection( "jdbc:" + url.substring( PREFIX.length() ), info );
    }

    @Override
    public boolean acceptsURL( String url ) {
        return url != null && url.startsWith( PREFIX );
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo( String url, Properties info ) {
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return 1;
    }

    @Override
    public int getMinorVersion() {
        return 0;
    }

    @Override
    public boolean jdbcCompliant() {
        return false;
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }
}
