/*
 * Stand-in for the host framework's LoginManager: the sign-in of requests. The start signs each
 * request in by its HTTP basic authentication (see ServerStart); a request without a user is asked
 * to authenticate.
 */
package com.inet.authentication.base;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.usersandgroups.api.user.UserManager;

/**
 * Signs requests in.
 */
public class LoginManager {

    /**
     * Makes sure the request has a signed-in user: if it has none, the response asks for
     * authentication (status 401 with a basic authentication challenge).
     * @param request the request
     * @param response the response
     * @return whether the request has a user and may go on
     */
    public static boolean forceLogin( HttpServletRequest request, HttpServletResponse response ) {
        if( UserManager.getInstance().getCurrentUserAccount() != null ) {
            return true;
        }
        response.setHeader( "WWW-Authenticate", "Basic realm=\"HelpDesk\"" );
        try {
            response.sendError( HttpServletResponse.SC_UNAUTHORIZED );
        } catch( IOException | IllegalStateException e ) {
            response.setStatus( HttpServletResponse.SC_UNAUTHORIZED );
        }
        return false;
    }
}
