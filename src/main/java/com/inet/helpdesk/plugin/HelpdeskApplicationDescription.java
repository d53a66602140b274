package com.inet.helpdesk.plugin;

import java.net.URL;

import com.inet.classloader.I18nMessages;
import com.inet.plugin.ApplicationDescription;

/**
 * Describes the HelpDesk as the application of the server: its name from the application bundle and the plug-in's
 * icon.
 */
public class HelpdeskApplicationDescription implements ApplicationDescription
{
    private static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugin.i18n.Application", HelpdeskApplicationDescription.class );

    /**
     * {@inheritDoc}
     */
    @Override
    public String getApplicationName()
    {
        return MSG.getMsg( "application.name" );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIcon()
    {
        return HelpdeskApplicationDescription.class.getResource( "/com/inet/helpdesk/images/user/helpdesk_64.png" );
    }
}
