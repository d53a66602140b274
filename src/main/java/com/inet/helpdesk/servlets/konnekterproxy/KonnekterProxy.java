package com.inet.helpdesk.servlets.konnekterproxy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.authentication.base.LoginManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.http.PluginServlet;
import com.inet.jj.srv.JavaCommandFactory;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

import srv.SpecialSqlCommandFactory;

/**
 * The connector of the desktop clients over HTTP: <code>POST /konnekter/&lt;command name&gt;</code> runs the named
 * command of the server (a {@link JavaCommandFactory} registered on its JJServer) through the registered
 * {@link ConnectionFactory}. The body gives the parameters: a JSON array sets them by position (from 1) with the
 * setter of their type, a JSON object by name with setObject; a string is set as string, a whole number as int (long
 * if it is larger), another number as double, a boolean as boolean, null as SQL NULL; an empty body sets none. The
 * command runs as its class works: SetBuendelStatus as an update, answering <code>{"updateCount":n}</code> with what
 * its executeUpdate returns, cancelSearchExecution with execute (<code>{"updateCount":-1}</code>: it gives no rows and
 * no count), every other command as a query, answering <code>{"columns":[...],"rows":[[...],...]}</code>. An unknown
 * command gives 404, parameters that are no JSON array or object 400, a failing command 500, each with a message as
 * text; while the server initializes every call gives 503, and a request without a signed-in user 401.
 */
public class KonnekterProxy extends HttpServlet implements PluginServlet
{
    private static final long                       serialVersionUID = 1L;

    private final transient ServerInitializerStatus status;

    /**
     * @param status tells whether the server is initialized, so that commands may run
     */
    public KonnekterProxy( ServerInitializerStatus status )
    {
        this.status = status;
    }

    /**
     * @return /konnekter
     */
    @Override
    @Nonnull
    public String getPathSpec()
    {
        return "/konnekter";
    }

    /**
     * Runs the command the path names with the parameters of the body and writes its answer.
     */
    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException
    {
        if( !status.isInitialized() )
        {
            sendError( resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The server is not initialized yet" );
            return;
        }
        if( !LoginManager.forceLogin( req, resp ) )
        {
            return;
        }
        String name = req.getPathInfo() == null ? "" : req.getPathInfo().substring( 1 );
        ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        if( !( factory.getCommand( name ) instanceof JavaCommandFactory ) )
        {
            sendError( resp, HttpServletResponse.SC_NOT_FOUND, "No command " + name );
            return;
        }
        String body = new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ).trim();
        Object parameters = null;
        if( !body.isEmpty() )
        {
            try
            {
                parameters = new Json().fromJson( body, Object.class );
            }
            catch( RuntimeException e )
            {
                parameters = e;
            }
            if( !( parameters instanceof List ) && !( parameters instanceof Map ) )
            {
                sendError( resp, HttpServletResponse.SC_BAD_REQUEST, "The parameters must be a JSON array or object" );
                return;
            }
        }
        Object answer;
        try( Connection con = factory.getConnection(); CallableStatement command = factory.getCallableStatement( name, con ) )
        {
            if( parameters instanceof List )
            {
                List<?> list = (List<?>)parameters;
                for( int i = 0; i < list.size(); i++ )
                {
                    setParameter( command, i + 1, null, list.get( i ) );
                }
            }
            else if( parameters instanceof Map )
            {
                for( Map.Entry<?, ?> entry : ( (Map<?, ?>)parameters ).entrySet() )
                {
                    setParameter( command, 0, String.valueOf( entry.getKey() ), entry.getValue() );
                }
            }
            answer = run( name, command );
        }
        catch( SQLException e )
        {
            HDLogger.warn( e );
            sendError( resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf( e.getMessage() ) );
            return;
        }
        resp.setContentType( "application/json;charset=UTF-8" );
        resp.getWriter().write( new Json().toJson( answer ) );
    }

    /**
     * Sets a parameter by its position with the setter of its type, or by its name with setObject.
     */
    private static void setParameter( CallableStatement command, int index, String name, Object value ) throws SQLException
    {
        Object x = value;
        if( value instanceof Number )
        {
            double number = ( (Number)value ).doubleValue();
            boolean whole = number == Math.rint( number );
            x = whole && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE ? (Object)Integer.valueOf( (int)number )
                            : whole && Math.abs( number ) < 0x1p53 ? (Object)Long.valueOf( (long)number ) : (Object)Double.valueOf( number );
        }
        else if( value != null && !( value instanceof String ) && !( value instanceof Boolean ) )
        {
            throw new SQLException( "A parameter must be a string, number, boolean or null: " + value );
        }
        if( name != null )
        {
            command.setObject( name, x );
        }
        else if( x instanceof String )
        {
            command.setString( index, (String)x );
        }
        else if( x instanceof Integer )
        {
            command.setInt( index, (Integer)x );
        }
        else if( x instanceof Long )
        {
            command.setLong( index, (Long)x );
        }
        else if( x instanceof Double )
        {
            command.setDouble( index, (Double)x );
        }
        else if( x instanceof Boolean )
        {
            command.setBoolean( index, (Boolean)x );
        }
        else
        {
            command.setNull( index, Types.NULL );
        }
    }

    /**
     * Runs the command as its class works: the commands of {@link srv.SpecialSqlCommand} by their names (the change of a
     * status as an update, the cancelling of a search with execute), every other one as a query.
     */
    private static Object run( String name, CallableStatement command ) throws SQLException
    {
        if( SpecialSqlCommandFactory.SET_STATUS.equals( name ) )
        {
            return Map.of( "updateCount", command.executeUpdate() );
        }
        if( SpecialSqlCommandFactory.CANCEL_SEARCH.equals( name ) )
        {
            command.execute();
            return Map.of( "updateCount", command.getUpdateCount() );
        }
        try( ResultSet rs = command.executeQuery() )
        {
            ResultSetMetaData meta = rs.getMetaData();
            List<String> columns = new ArrayList<>();
            for( int i = 1; i <= meta.getColumnCount(); i++ )
            {
                columns.add( meta.getColumnLabel( i ) );
            }
            List<List<Object>> values = new ArrayList<>();
            while( rs.next() )
            {
                List<Object> row = new ArrayList<>();
                for( int i = 1; i <= columns.size(); i++ )
                {
                    Object value = rs.getObject( i );
                    row.add( value == null || value instanceof Number || value instanceof Boolean ? value : value.toString() );
                }
                values.add( row );
            }
            Map<String, Object> answer = new LinkedHashMap<>();
            answer.put( "columns", columns );
            answer.put( "rows", values );
            return answer;
        }
    }

    private static void sendError( HttpServletResponse resp, int status, String message ) throws IOException
    {
        resp.setStatus( status );
        resp.setContentType( "text/plain;charset=UTF-8" );
        resp.getWriter().write( message );
    }
}
