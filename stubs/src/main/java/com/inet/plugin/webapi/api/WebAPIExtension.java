/*
 * Stand-in for the host framework's WebAPIExtension: a named part of the web API with its request
 * handlers. The start serves each registered extension under /api/<extension name>/ (see
 * WebAPIServlet).
 */
package com.inet.plugin.webapi.api;

import java.net.URL;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import com.inet.classloader.I18nMessages;
import com.inet.permissions.Permission;
import com.inet.plugin.NamedExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;

/**
 * A part of the web API.
 */
public abstract class WebAPIExtension implements NamedExtension {

    private static final I18nMessages MSG = new I18nMessages( "com.inet.plugin.webapi.api.i18n.LanguageResources", WebAPIExtension.class );

    private final RequestHandler<?, ?> root = new RequestHandler<Void, Void>( "" ) {

        @Override
        public Void handle( HttpServletRequest request, HttpServletResponse response, Void input, boolean previewModeEnabled ) {
            return null;
        }
    };

    /**
     * @return the texts of the web API
     */
    public static I18nMessages getI18nMessages() {
        return MSG;
    }

    /**
     * Adds a handler for the first path token of its name.
     * @param handler the handler
     */
    public void registerRequestHandler( RequestHandler<?, ?> handler ) {
        root.registerRequestHandler( handler );
    }

    /**
     * Sets the handler of every first path token that no registered handler has.
     * @param handler the handler
     */
    public void setGenericRequestHandler( RequestHandler<?, ?> handler ) {
        root.setGenericRequestHandler( handler );
    }

    /**
     * @param token the first path token after the extension name
     * @return the handler registered for it, else the generic one, else null
     */
    public RequestHandler<?, ?> getRequestHandler( String token ) {
        return root.getRequestHandler( token );
    }

    /**
     * @return the name of the extension, its first path token below /api/
     */
    @Override
    public abstract String getExtensionName();

    /**
     * The permission a user needs for a request to this extension; the web API servlet answers a
     * request of a user without it with 403.
     * @param request the request, may be null
     * @param pathTokens the path tokens after the extension name, may be null
     * @return the permission, null if the extension needs none
     */
    public Permission getRequiredPermission( HttpServletRequest request, List<String> pathTokens ) {
        return null;
    }

    /**
     * @return the name shown for the extension
     */
    public String extensionDisplayName() {
        return getExtensionName();
    }

    /**
     * @return the text that describes the extension
     */
    public String extensionDescription() {
        return getExtensionName();
    }

    /**
     * @return the key of the help page, null if none
     */
    public String getHelpPageKey() {
        return null;
    }

    /**
     * @return the icon of the extension, null if none
     */
    public URL getIconURL() {
        return null;
    }
}
