package com.inet.helpdesk.servlets.rpc;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nonnull;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.authentication.base.LoginManager;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.http.PluginServlet;
import com.inet.lib.json.Json;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;

/**
 * Serves the calls of the desktop client to the registered packet handlers: <code>POST /jsonrpc/&lt;handler
 * name&gt;/&lt;method&gt;</code> with the arguments as a JSON array in the body (empty for none) runs the method on the
 * {@link PacketHandler} of that name (for a proxy handler the name of its remote interface) and answers its result as
 * JSON. The call runs as the signed-in user of the request; a request without one gives 401. An unknown handler or
 * method gives 404, arguments that do not fit give 400, an {@link AccessDeniedException} 403, another exception of the
 * method 500, each with a message as text; while the server initializes, every call gives 503.
 */
public class JsonRpcServlet extends HttpServlet implements PluginServlet {

    private static final long                     serialVersionUID = 1L;

    private final transient ServerInitializerStatus status;

    /**
     * @param status tells whether the server is initialized, so that calls may be served
     */
    public JsonRpcServlet( ServerInitializerStatus status ) {
        this.status = status;
    }

    /**
     * @return /jsonrpc
     */
    @Override
    @Nonnull
    public String getPathSpec() {
        return "/jsonrpc";
    }

    /**
     * Runs the call the path names with the arguments of the body and writes its answer.
     */
    @Override
    protected void doPost( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        if( !status.isInitialized() ) {
            sendError( resp, HttpServletResponse.SC_SERVICE_UNAVAILABLE, "The server is not initialized yet" );
            return;
        }
        if( !LoginManager.forceLogin( req, resp ) ) {
            return;
        }
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        int slash = path.lastIndexOf( '/' );
        if( slash <= 0 || slash == path.length() - 1 ) {
            sendError( resp, HttpServletResponse.SC_BAD_REQUEST, "The path must name the handler and the method: /<handler>/<method>" );
            return;
        }
        String name = path.substring( 1, slash );
        String method = path.substring( slash + 1 );
        PacketHandler handler = ServerPluginManager.getInstance().get( PacketHandler.class ).stream().filter( h -> h.getName().equals( name ) ).findFirst().orElse( null );
        if( handler == null ) {
            sendError( resp, HttpServletResponse.SC_NOT_FOUND, "No packet handler " + name );
            return;
        }
        Object result;
        try {
            result = handler.handle( method, new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 ) );
        } catch( NoSuchMethodException e ) {
            sendError( resp, HttpServletResponse.SC_NOT_FOUND, e.getMessage() );
            return;
        } catch( IllegalArgumentException e ) {
            sendError( resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
            return;
        } catch( AccessDeniedException e ) {
            sendError( resp, HttpServletResponse.SC_FORBIDDEN, e.getMessage() );
            return;
        } catch( Exception e ) {
            HDLogger.warn( e );
            sendError( resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, String.valueOf( e.getMessage() ) );
            return;
        }
        resp.setContentType( "application/json;charset=UTF-8" );
        resp.getWriter().write( new Json().toJson( result ) );
    }

    private static void sendError( HttpServletResponse resp, int status, String message ) throws IOException {
        resp.setStatus( status );
        resp.setContentType( "text/plain;charset=UTF-8" );
        resp.getWriter().write( message );
    }
}
