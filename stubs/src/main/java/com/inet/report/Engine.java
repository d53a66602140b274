/*
 * Stand-in for the report engine's Engine: one run of one report for one request. It holds the
 * properties of the request, gets the connections of its data sources from the provider its
 * factory sets, evaluates the user-defined functions of the formulas (the UserDefinedFunction
 * extensions registered in the ServerPluginManager, called by name as a formula does), and runs
 * a report in its plainest form: the file "<name>.sql" of the report repository (setting
 * "repository") holds one query, which runs on the data source named by the property
 * "datasource" and is written as an HTML table.
 */
package com.inet.report;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.charset.StandardCharsets;
import java.nio.file.NoSuchFileException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Properties;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.report.formula.UserDefinedFunction;

/**
 * The engine of one report request.
 */
public class Engine {

    /** The property that names the data source of the report. */
    public static final String PROPERTY_DATASOURCE = "datasource";

    /**
     * Gives the connections of the data sources.
     */
    @FunctionalInterface
    public interface ConnectionProvider {

        /**
         * @param dataSourceName the name of the data source
         * @return a new connection to it
         * @throws SQLException if none can be made
         */
        Connection getConnection( String dataSourceName ) throws SQLException;
    }

    private final String       reportName;

    private final Properties   properties;

    private ConnectionProvider connectionProvider;

    /**
     * @param reportName the name of the report in the repository
     * @param properties the properties of the request
     */
    public Engine( String reportName, Properties properties ) {
        this.reportName = reportName;
        this.properties = properties;
    }

    /**
     * @return the name of the report
     */
    public String getReportName() {
        return reportName;
    }

    /**
     * @return the properties of the request
     */
    public Properties getProperties() {
        return properties;
    }

    /**
     * @param provider gives the connections of the data sources
     */
    public void setConnectionProvider( ConnectionProvider provider ) {
        this.connectionProvider = provider;
    }

    /**
     * @param dataSourceName the name of the data source
     * @return a new connection to it
     * @throws SQLException if none can be made
     */
    public Connection getConnection( String dataSourceName ) throws SQLException {
        if( connectionProvider == null ) {
            throw new SQLException( "No connection for the data source " + dataSourceName );
        }
        return connectionProvider.getConnection( dataSourceName );
    }

    /**
     * Calls a user-defined function as a formula does: the name is compared without case, numbers
     * are converted to the number type of the parameter.
     * @param name the name of the function
     * @param args the arguments
     * @return the result of the function
     * @throws IllegalArgumentException if no registered function takes these arguments
     */
    public Object callFunction( String name, Object... args ) {
        for( UserDefinedFunction udf : ServerPluginManager.getInstance().get( UserDefinedFunction.class ) ) {
            for( Method method : udf.getClass().getMethods() ) {
                if( method.getDeclaringClass() == Object.class || !method.getName().equalsIgnoreCase( name ) ) {
                    continue;
                }
                Object[] converted = convert( method.getParameterTypes(), args );
                if( converted == null ) {
                    continue;
                }
                try {
                    return method.invoke( Modifier.isStatic( method.getModifiers() ) ? null : udf, converted );
                } catch( InvocationTargetException e ) {
                    if( e.getCause() instanceof RuntimeException ) {
                        throw (RuntimeException)e.getCause();
                    }
                    throw new IllegalStateException( e.getCause() );
                } catch( IllegalAccessException e ) {
                    throw new IllegalStateException( e );
                }
            }
        }
        throw new IllegalArgumentException( "No function " + name + " for " + args.length + " arguments" );
    }

    private static String html( String text ) {
        return text.replace( "&", "&amp;" ).replace( "<", "&lt;" ).replace( ">", "&gt;" ).replace( "\"", "&quot;" );
    }

    private static Object[] convert( Class<?>[] types, Object[] args ) {
        if( types.length != args.length ) {
            return null;
        }
        Object[] result = new Object[args.length];
        for( int i = 0; i < args.length; i++ ) {
            Class<?> type = types[i];
            Object arg = args[i];
            if( arg instanceof Number && ( type == int.class || type == Integer.class ) ) {
                result[i] = Integer.valueOf( ( (Number)arg ).intValue() );
            } else if( arg instanceof Number && ( type == double.class || type == Double.class ) ) {
                result[i] = Double.valueOf( ( (Number)arg ).doubleValue() );
            } else if( arg instanceof Number && ( type == long.class || type == Long.class ) ) {
                result[i] = Long.valueOf( ( (Number)arg ).longValue() );
            } else if( arg == null ? !type.isPrimitive() : type.isInstance( arg ) ) {
                result[i] = arg;
            } else {
                return null;
            }
        }
        return result;
    }

    /**
     * Runs the report and writes its rows as an HTML table.
     * @param out the target
     * @throws IOException if the report can not be read or run; {@link NoSuchFileException} if there is no such report
     */
    public void exportHtml( Writer out ) throws IOException {
        if( !reportName.matches( "[\\w\\-. ]+" ) || reportName.contains( ".." ) ) {
            throw new NoSuchFileException( reportName, null, "not a report name" );
        }
        String repository = ConfigurationManager.getInstance().getCurrent().get( ConfigKey.REPOSITORY );
        String sql = new String( Files.readAllBytes( Path.of( repository, reportName + ".sql" ) ), StandardCharsets.UTF_8 );
        try( Connection con = getConnection( properties.getProperty( PROPERTY_DATASOURCE ) );
                        Statement st = con.createStatement();
                        ResultSet rs = st.executeQuery( sql ) ) {
            ResultSetMetaData meta = rs.getMetaData();
            out.write( "<table>\n<tr>" );
            for( int i = 1; i <= meta.getColumnCount(); i++ ) {
                out.write( "<th>" + html( meta.getColumnLabel( i ) ) + "</th>" );
            }
            out.write( "</tr>\n" );
            while( rs.next() ) {
                out.write( "<tr>" );
                for( int i = 1; i <= meta.getColumnCount(); i++ ) {
                    Object value = rs.getObject( i );
                    out.write( "<td>" + ( value == null ? "" : html( value.toString() ) ) + "</td>" );
                }
                out.write( "</tr>\n" );
            }
            out.write( "</table>\n" );
        } catch( SQLException e ) {
            throw new IOException( e );
        }
    }
}
