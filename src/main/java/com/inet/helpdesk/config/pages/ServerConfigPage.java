package com.inet.helpdesk.config.pages;

import java.net.URL;
import java.util.Collections;
import java.util.Set;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigPage;
import com.inet.helpdesk.config.HDConfigStructureProvider;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;

/**
 * The page of the server settings: it shows the group of the mail accounts that the server reads.
 */
public class ServerConfigPage implements ConfigPage
{
    /** The key of the page. */
    public static final String        PAGE_KEY = "configuration.server";

    private static final I18nMessages MSG      = new I18nMessages( "com.inet.helpdesk.config.i18n.ConfigStructure", ServerConfigPage.class );

    @Override
    public String getPageKey()
    {
        return PAGE_KEY;
    }

    @Override
    public String getParentKey()
    {
        return null;
    }

    @Override
    public Integer getOptionalPriority()
    {
        return 3900;
    }

    @Override
    public String getShortDisplayName()
    {
        return MSG.getMsg( "configpage.configuration.server" );
    }

    @Override
    public String getFullDisplayName()
    {
        return MSG.getMsg( "configpage.configuration.server" );
    }

    @Override
    public String getDescription()
    {
        return MSG.getMsg( "configpage.configuration.server.description" );
    }

    @Override
    public String getHelpKey()
    {
        return PAGE_KEY;
    }

    @Override
    public URL getIconURL()
    {
        return getClass().getResource( "/com/inet/helpdesk/config/pages/server_48.png" );
    }

    /**
     * Users with the configuration permission, the permission of the provider of the mail accounts.
     */
    @Override
    public boolean isAccessAllowed()
    {
        return SystemPermissionChecker.checkAccess( new Permission[] { Permission.CONFIGURATION } );
    }

    /**
     * @return the group of the mail accounts
     */
    @Override
    public Set<String> getIncludedConfigGroups( ConfigStructure configStructure )
    {
        return Collections.singleton( HDConfigStructureProvider.GROUP_MAILACCOUNTS );
    }
}
