package com.inet.helpdesk.servlets.konnekterproxy;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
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

/**
 * The connector of the desktop clients over HTTP: <code>POST /konnekter/&lt;command name&gt;</code> runs the named
 * command of the server (a {@link JavaCommandFactory} registered on its JJServer) through the registered
 * {@link ConnectionFactory}. The body gives the parameters: a JSON array sets them by position (from 1), a JSON
 * object by name; a string is set as string, a whole number as int (long if it is larger), another number as double,
 * a boolean as boolean, null as SQL NULL; an empty body sets none. A command that returns rows answers
 * <code>{"columns":[...],"rows":[[...],...]}</code>, one that changes rows <code>{"updateCount":n}</code>. An unknown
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
            answer = run( command );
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
     * Sets a parameter by its position, or by its name if one is given.
     */
    private static void setParameter( CallableStatement command, int index, String name, Object value ) throws SQLException
    {
        if( value instanceof String )
        {
            if( name == null )
            {
                command.setString( index, (String)value );
            }
            else
            {
                command.setString( name, (String)value );
            }
        }
        else if( value instanceof Number )
        {
            double number = ( (Number)value ).doubleValue();
            if( number == Math.rint( number ) && number >= Integer.MIN_VALUE && number <= Integer.MAX_VALUE )
            {
                if( name == null )
                {
                    command.setInt( index, (int)number );
                }
                else
                {
                    command.setInt( name, (int)number );
                }
            }
            else if( number == Math.rint( number ) && Math.abs( number ) < 0x1p53 )
            {
                if( name == null )
                {
                    command.setLong( index, (long)number );
                }
                else
                {
                    command.setLong( name, (long)number );
                }
            }
            else if( name == null )
            {
                command.setDouble( index, number );
            }
            else
            {
                command.setDouble( name, number );
            }
        }
        else if( value instanceof Boolean )
        {
            if( name == null )
            {
                command.setBoolean( index, (Boolean)value );
            }
            else
            {
                command.setBoolean( name, (Boolean)value );
            }
        }
        else if( value == null )
        {
            if( name == null )
            {
                command.setNull( index, Types.NULL );
            }
            else
            {
                command.setNull( name, Types.NULL );
            }
        }
        else
        {
            throw new SQLException( "A parameter must be a string, number, boolean or null: " + value );
        }
    }

    /**
     * Runs the command: as a query, and as an update if it returns no rows.
     */
    private static Object run( CallableStatement command ) throws SQLException
    {
        boolean rows;
        try
        {
            rows = command.execute();
        }
        catch( SQLFeatureNotSupportedException e )
        {
            return Map.of( "updateCount", command.executeUpdate() );
        }
        if( !rows )
        {
            return Map.of( "updateCount", command.getUpdateCount() );
        }
        try( ResultSet rs = command.getResultSet() )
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
