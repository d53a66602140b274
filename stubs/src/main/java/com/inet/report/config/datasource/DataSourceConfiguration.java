/*
 * Stand-in for the report engine's DataSourceConfiguration: the connection settings of a named
 * report data source (JDBC driver, URL with {property} placeholders, login, properties), stored
 * in the DataSourceConfigurationManager by save().
 */
package com.inet.report.config.datasource;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The settings of a report data source.
 */
public class DataSourceConfiguration {

    private final String              name;

    private final int                 scope;

    private final Map<String, String> properties = new LinkedHashMap<>();

    private String                    url;

    private String                    user;

    private String                    password;

    private boolean                   savePassword;

    private String                    driverClassname;

    private String                    databaseClassname;

    DataSourceConfiguration( String name, int scope ) {
        this.name = name;
        this.scope = scope;
    }

    DataSourceConfiguration( DataSourceConfiguration other ) {
        this( other.name, other.scope );
        properties.putAll( other.properties );
        url = other.url;
        user = other.user;
        password = other.password;
        savePassword = other.savePassword;
        driverClassname = other.driverClassname;
        databaseClassname = other.databaseClassname;
    }

    /**
     * @return the name of the data source
     */
    public String getName() {
        return name;
    }

    /**
     * @return the JDBC URL, which may hold {property} placeholders
     */
    public String getUrl() {
        return url;
    }

    /**
     * @param url the JDBC URL, which may hold {property} placeholders
     */
    public void setUrl( String url ) {
        this.url = url;
    }

    /**
     * @return the login
     */
    public String getUser() {
        return user;
    }

    /**
     * @param user the login
     */
    public void setUser( String user ) {
        this.user = user;
    }

    /**
     * @return the password; null if it is not saved with the data source
     */
    public String getPassword() {
        return savePassword ? password : null;
    }

    /**
     * @param password the password
     */
    public void setPassword( String password ) {
        this.password = password;
    }

    /**
     * @param savePassword whether the password is saved with the data source
     */
    public void setSavePassword( boolean savePassword ) {
        this.savePassword = savePassword;
    }

    /**
     * @return the class name of the JDBC driver
     */
    public String getDriverClassname() {
        return driverClassname;
    }

    /**
     * @param driverClassname the class name of the JDBC driver
     */
    public void setDriverClassname( String driverClassname ) {
        this.driverClassname = driverClassname;
    }

    /**
     * @return the engine's class for the SQL dialect of the database
     */
    public String getDatabaseClassname() {
        return databaseClassname;
    }

    /**
     * @param databaseClassname the engine's class for the SQL dialect of the database
     */
    public void setDatabaseClassname( String databaseClassname ) {
        this.databaseClassname = databaseClassname;
    }

    /**
     * Sets a property; a {name} placeholder of the URL stands for it.
     * @param key the name
     * @param value the value
     */
    public void addProperty( String key, String value ) {
        properties.put( key, value );
    }

    /**
     * @param key the name
     * @return the value of the property, null if it is not set
     */
    public String getProperty( String key ) {
        return properties.get( key );
    }

    /**
     * Stores the settings in the manager; they replace the data source of the same name and scope.
     */
    public void save() {
        DataSourceConfigurationManager.store( scope, new DataSourceConfiguration( this ) );
    }
}
