package com.inet.helpdesk.webapi;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketCreateHandler;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketIdHandler;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.WebAPIExtension;
import com.inet.plugin.webapi.api.handler.RequestHandler;

import java.net.URL;
import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;

/**
 * {@link WebAPIExtension} for Helpdesk tickets
 */
@InternalApi
public class HelpDeskTicketWebAPIExtension extends WebAPIExtension
{
    public static final I18nMessages   LANG           = new I18nMessages( "com.inet.helpdesk.webapi.i18n.Language",
                                                                   HelpDeskTicketWebAPIExtension.class );

    /**
     * Name used in the path to acess the ticket action implemented in this extension.
     */
    public static final String EXTENSION_NAME = "ticket";

    /**
     * Creates a new {@link HelpDeskTicketWebAPIExtension}.
     */
    public HelpDeskTicketWebAPIExtension()
    {
        // Only the create handler is registered by name here; the ID handler is installed as the
        // generic handler instead.
        setGenericRequestHandler( new HelpDeskTicketIdHandler() );
        registerRequestHandler( new HelpDeskTicketCreateHandler() );
    }

    @Nonnull
    @Override
    public String getExtensionName()
    {
        return EXTENSION_NAME;
    }

    @Override
    public Permission getRequiredPermission( @Nullable HttpServletRequest request, @Nullable List<String> pathTokens )
    {
        // No extension-wide permission is returned; the ticket handlers check read or write access
        // for each ticket ID themselves.
        return null;
    }

    @Override
    public String extensionDisplayName()
    {
        return LANG.getMsg( "webapi.extension.name" );
    }

    @Override
    public String extensionDescription()
    {
        return LANG.getMsg( "webapi.extension.description" );
    }

    @Override
    public String getHelpPageKey()
    {
        return "webapi.ticket";
    }

    @Override
    public URL getIconURL()
    {
        // Class.getResource returns null if this image is not on the classpath.
        return HelpDeskTicketWebAPIExtension.class.getResource( "/com/inet/helpdesk/images/user/helpdesk_64.png" );
    }

    /**
     * This is a static convenience method used to register the {@link HelpDeskTicketWebAPIExtension} with the
     * {@link ServerPluginManager}.
     * Custom {@link RequestHandler} can also be provided here to extend the extension.
     *
     * @param spm the server plugin manager to register with
     * @param additionalExtensions extension that will be included into the {@link HelpDeskTicketWebAPIExtension}
     */
    public static void registerExtension( ServerPluginManager spm, RequestHandler<?,?>... additionalExtensions )
    {
        HelpDeskTicketWebAPIExtension webAPIExtension = new HelpDeskTicketWebAPIExtension();

        // The varargs array is null only when a caller passes null explicitly. An empty array adds
        // nothing beyond the constructor's handlers.
        if (additionalExtensions != null && additionalExtensions.length > 0)
        {
            Arrays.asList(additionalExtensions).forEach(e -> webAPIExtension.registerRequestHandler(e));
        }

        // Registration comes last, so the extension is published only with all additional handlers
        // already attached.
        spm.register( WebAPIExtension.class, webAPIExtension );
    }

}
