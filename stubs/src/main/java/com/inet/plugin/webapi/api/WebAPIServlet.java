/*
 * Stand-in for the host framework's web API servlet: the start serves it under /api/*. The path
 * /api/<extension name>/<token>/... goes to the registered WebAPIExtension of that name; each
 * token selects the handler registered for it below the previous one, else the generic handler
 * (a WithCurrentPathToken converts its token with typeFor). The last handler answers. A handler
 * with a JSON body (input type other than Void) takes POST, one without takes GET. A user without
 * the permission that the extension requires for the request gets 403. A ClientMessageException and a
 * FieldValidationException (a value that a field refuses) give 400 with the message.
 */
package com.inet.plugin.webapi.api;

import java.io.IOException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.handler.RequestHandler;
import com.inet.usersandgroups.api.FieldValidationException;

/**
 * Serves the web API extensions.
 */
public class WebAPIServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Override
    protected void service( HttpServletRequest req, HttpServletResponse resp ) throws IOException {
        try {
            handle( req, resp );
        } catch( ClientMessageException | FieldValidationException e ) {
            sendText( resp, HttpServletResponse.SC_BAD_REQUEST, e.getMessage() );
        } catch( AccessDeniedException e ) {
            sendText( resp, HttpServletResponse.SC_FORBIDDEN, e.getMessage() );
        } catch( RuntimeException | ServletException e ) {
            LogManager.getApplicationLogger().error( e );
            sendText( resp, HttpServletResponse.SC_INTERNAL_SERVER_ERROR, e.toString() );
        }
    }

    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static void handle( HttpServletRequest req, HttpServletResponse resp ) throws IOException, ServletException {
        List<String> tokens = PathTokenizer.convertPathToTokens( req.getPathInfo() );
        WebAPIExtension extension = tokens.isEmpty() ? null : ServerPluginManager.getInstance().getSingleInstanceByName( WebAPIExtension.class, tokens.get( 0 ), false );
        if( extension == null ) {
            sendText( resp, HttpServletResponse.SC_NOT_FOUND, "no web API extension " + ( tokens.isEmpty() ? "" : tokens.get( 0 ) ) );
            return;
        }
        Permission permission = extension.getRequiredPermission( req, tokens.subList( 1, tokens.size() ) );
        if( permission != null && !SystemPermissionChecker.checkAccess( permission ) ) {
            throw new AccessDeniedException( "The permission \"" + permission.getKey() + "\" is required." );
        }
        RequestHandler handler = null;
        Object tokenValue = null;
        for( String token : tokens.subList( 1, tokens.size() ) ) {
            RequestHandler next = handler == null ? extension.getRequestHandler( token ) : handler.getRequestHandler( token );
            if( next == null ) {
                sendText( resp, HttpServletResponse.SC_NOT_FOUND, "no handler for " + token );
                return;
            }
            if( next instanceof RequestHandler.WithCurrentPathToken ) {
                tokenValue = ( (RequestHandler.WithCurrentPathToken)next ).typeFor( token );
            }
            handler = next;
        }
        if( handler == null ) {
            sendText( resp, HttpServletResponse.SC_NOT_FOUND, "no handler for " + req.getPathInfo() );
            return;
        }
        Type inputType = inputType( handler.getClass() );
        boolean withBody = inputType != Void.class;
        if( !req.getMethod().equals( withBody ? "POST" : "GET" ) ) {
            resp.setHeader( "Allow", withBody ? "POST" : "GET" );
            sendText( resp, HttpServletResponse.SC_METHOD_NOT_ALLOWED, req.getPathInfo() + " takes " + ( withBody ? "POST" : "GET" ) );
            return;
        }
        Object input = null;
        if( withBody ) {
            String body = readBody( req );
            try {
                input = body == null || body.isBlank() ? null : new Json().fromJson( body, inputType );
            } catch( RuntimeException e ) {
                throw new ClientMessageException( "The request's JSON data can not be read: " + e.getMessage() );
            }
        }
        boolean preview = Boolean.parseBoolean( req.getParameter( "preview" ) );
        Object output;
        if( handler instanceof RequestHandler.WithCurrentPathToken ) {
            output = ( (RequestHandler.WithCurrentPathToken)handler ).handle( req, resp, input, tokenValue, preview );
        } else if( handler instanceof RequestHandler.WithParentPathToken ) {
            output = ( (RequestHandler.WithParentPathToken)handler ).handle( req, resp, input, tokenValue, preview );
        } else {
            output = handler.handle( req, resp, input, preview );
        }
        if( handler.shouldSendJsonResponse() ) {
            ResponseWriter.json( resp, output );
        }
    }

    /**
     * The JSON body: the request body, or for a multipart request the part that is no attachment
     * ("attachment0", "attachment1", ... are the files).
     */
    private static String readBody( HttpServletRequest req ) throws IOException, ServletException {
        String contentType = req.getContentType();
        if( contentType != null && contentType.startsWith( "multipart/" ) ) {
            for( Part part : req.getParts() ) {
                if( !part.getName().matches( "attachment\\d+" ) ) {
                    return new String( part.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
                }
            }
            return null;
        }
        return new String( req.getInputStream().readAllBytes(), StandardCharsets.UTF_8 );
    }

    /**
     * The first type argument that the handler's class gives to RequestHandler or its nested
     * classes.
     */
    private static Type inputType( Class<?> handlerClass ) {
        for( Class<?> c = handlerClass; c != null && c != RequestHandler.class; c = c.getSuperclass() ) {
            Type superType = c.getGenericSuperclass();
            if( superType instanceof ParameterizedType && ( (ParameterizedType)superType ).getRawType() instanceof Class
                && ( (Class<?>)( (ParameterizedType)superType ).getRawType() ).getName().startsWith( RequestHandler.class.getName() ) ) {
                return ( (ParameterizedType)superType ).getActualTypeArguments()[0];
            }
        }
        return Void.class;
    }

    private static void sendText( HttpServletResponse resp, int status, String message ) throws IOException {
        if( resp.isCommitted() ) {
            return;
        }
        resp.resetBuffer();
        resp.setStatus( status );
        resp.setContentType( "text/plain;charset=UTF-8" );
        resp.getWriter().write( message == null ? "" : message );
    }
}
