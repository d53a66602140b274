package com.inet.helpdesk.config;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import com.inet.helpdesk.core.HDLogger;

/**
 * The settings of one database connection, stored as a JSON entry of {@link HDConfigKeys#DB_CONFIGS}: its id (HDS for
 * the HelpDesk database), the kind of database, the server, the database name, the login and the password in Base64.
 */
public class DatabaseConfigInfo {

    /**
     * The kinds of database, each with its JDBC driver.
     */
    public enum DatabaseType {
        /** Microsoft SQL Server */
        inetdae7( "com.inet.tds.TdsDriver", "1433" ),
        /** Oracle; the login is the schema */
        inetora( "com.inet.ora.OraDriver", "1521" ),
        /** MySQL or MariaDB, through the MariaDB driver */
        mysql( "org.mariadb.jdbc.Driver", "3306" ),
        /** an ODBC data source named like the catalog */
        odbc( "sun.jdbc.odbc.JdbcOdbcDriver", "" );

        private final String driverClassName;

        private final String defaultPort;

        DatabaseType( String driverClassName, String defaultPort ) {
            this.driverClassName = driverClassName;
            this.defaultPort = defaultPort;
        }
    }

    private String       dbName;

    private DatabaseType driver;

    private String       host;

    private String       port;

    private String       catalog;

    private String       sid;

    private String       customUrl;

    private String       user;

    private String       password;

    /**
     * @return the id of the connection, for example HDS
     */
    public String getDbName() {
        return dbName;
    }

    /**
     * @return the kind of database
     */
    public DatabaseType getDriver() {
        return driver;
    }

    /**
     * @return the host name of the database server
     */
    public String getHost() {
        return host;
    }

    /**
     * @return the port or, for SQL Server, the instance name; the default port of the kind of database if none is set
     */
    public String getPort() {
        return port == null || port.isEmpty() ? driver.defaultPort : port;
    }

    /**
     * @return the database name
     */
    public String getCatalog() {
        return catalog;
    }

    /**
     * @return the Oracle SID
     */
    public String getSid() {
        return sid;
    }

    /**
     * @return the JDBC URL that replaces the one built from host, port and database, null for none
     */
    public String getCustomUrl() {
        return customUrl == null || customUrl.isEmpty() ? null : customUrl;
    }

    /**
     * @return the login
     */
    public String getUser() {
        return user;
    }

    /**
     * @return the password; a stored value that is no Base64 is taken as it is
     */
    public String getDecodedPassword() {
        if( password == null || password.isEmpty() ) {
            return "";
        }
        try {
            return new String( Base64.getDecoder().decode( password ), StandardCharsets.UTF_8 );
        } catch( IllegalArgumentException e ) {
            HDLogger.debug( "Database password was not Base64." );
            return password;
        }
    }

    /**
     * @return the JDBC driver class of the kind of database
     */
    public String getDriverClassName() {
        return driver.driverClassName;
    }

    /**
     * @return the database that a connection works in
     */
    public String getCatalogForConnection() {
        return catalog;
    }

    /**
     * @return the JDBC URL of the database
     */
    public String getUrl() {
        if( getCustomUrl() != null ) {
            return customUrl;
        }
        switch( driver ) {
            case mysql:
                return getUrlWithoutDB() + catalog;
            case inetdae7:
                return getUrlWithoutDB() + "?database=" + catalog;
            default:
                return getUrlWithoutDB();
        }
    }

    /**
     * @return the JDBC URL of the database server without the database, to reach a database that does not exist yet
     */
    public String getUrlWithoutDB() {
        if( getCustomUrl() != null ) {
            // the database of a MySQL URL is its path: jdbc:mariadb://host:port/db?props
            return driver == DatabaseType.mysql ? customUrl.replaceFirst( "^(jdbc:[a-z]+://[^/?]+)/?[^?]*", "$1/" ) : customUrl;
        }
        switch( driver ) {
            case mysql:
                return "jdbc:mariadb://" + host + ':' + getPort() + '/';
            case inetdae7:
                return "jdbc:inetdae7:" + host + ':' + getPort();
            case inetora:
                return "jdbc:inetora:" + host + ':' + getPort() + ':' + sid;
            default:
                return "jdbc:odbc:" + catalog;
        }
    }
}
