package com.inet.helpdesk.plugin.process;

import com.inet.classloader.I18nMessages;
import com.inet.helpdesk.plugin.PluginEntryPoint;

/**
 * The entry of the ticket process plug-in ("ticketprocess") into the clients for the processes of the former
 * kind, which the plug-in serves under its own path.
 */
public class OldProcessEntryPoint implements PluginEntryPoint
{
    private static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.plugin.helpdeskconfig.i18n.LanguageResources", OldProcessEntryPoint.class );

    /**
     * @return "ticketprocess"
     */
    @Override
    public String getPluginId()
    {
        return "ticketprocess";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getDisplayName()
    {
        return MSG.getMsg( "clientplugins.oldprocess" );
    }

    /**
     * @return "/ticketprocess/"
     */
    @Override
    public String getPath()
    {
        return "/ticketprocess/";
    }
}
