package com.inet.helpdesk.config;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Set;

import com.inet.config.structure.model.ConfigPage;
import com.inet.helpdesk.config.pages.ServerConfigPage;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Calls the configuration service methods of a running start, signed in by HTTP basic authentication.
 */
public final class ConfigServiceCall {

    /** The login of a user with the configuration permission. */
    public static final String ADMIN = "configadmin";

    private ConfigServiceCall() {
    }

    /**
     * Posts JSON to a configuration service method.
     * @param port the HTTP port of the start
     * @param login the login (source "system") to sign in with, null for none; an unknown login gets an account first,
     *        with the configuration permission for {@link #ADMIN} only
     * @param method the method name
     * @param json the body
     * @return the response
     */
    public static HttpResponse<String> post( int port, String login, String method, String json ) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/config/service/" + method ) )
                                                 .POST( HttpRequest.BodyPublishers.ofString( json ) );
        if( ServerPluginManager.getInstance().get( ConfigPage.class ).isEmpty() ) {
            // the start admits the users who may open a page; the plug-in always registers this one
            ServerPluginManager.getInstance().register( ConfigPage.class, new ServerConfigPage() );
        }
        if( login != null ) {
            if( UserManager.getInstance().findActiveUserAccount( "system", login ) == null ) {
                UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData(), new LoginSettings( "system", login, null ) );
                UserManager.getInstance().updateUserPermissions( account.getID(), login.equals( ADMIN ) ? Set.of( Permission.CONFIGURATION ) : Set.of() );
            }
            request.header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( login + ":" ).getBytes( StandardCharsets.UTF_8 ) ) );
        }
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }
}
