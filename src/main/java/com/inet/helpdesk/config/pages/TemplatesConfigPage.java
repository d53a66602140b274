package com.inet.helpdesk.config.pages;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigPage;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The page of the templates: the parent of the pages of the auto texts and of the mail templates,
 * which are registered with this page's key as their parent key.
 */
public class TemplatesConfigPage implements ConfigPage
{
    /** The key of the page. */
    public static final String        PAGE_KEY = "configuration.templates";

    private static final I18nMessages MSG      = new I18nMessages( "com.inet.helpdesk.config.i18n.ConfigStructure", TemplatesConfigPage.class );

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
        return 4100;
    }

    @Override
    public String getShortDisplayName()
    {
        return MSG.getMsg( "configpage.configuration.templates" );
    }

    @Override
    public String getFullDisplayName()
    {
        return MSG.getMsg( "configpage.configuration.templates" );
    }

    @Override
    public String getDescription()
    {
        return MSG.getMsg( "configpage.configuration.templates.description" );
    }

    @Override
    public String getHelpKey()
    {
        return PAGE_KEY;
    }

    @Override
    public URL getIconURL()
    {
        return getClass().getResource( "/com/inet/helpdesk/config/pages/templates_48.png" );
    }

    /**
     * Supporters, and users with the configuration or the template definition permission, as for
     * the pages below it.
     */
    @Override
    public boolean isAccessAllowed()
    {
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        return account != null && ( HDUsersAndGroups.isSupporter( account )
                        || SystemPermissionChecker.hasAnyPermission( account, new Permission[] { Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION } ) );
    }

    /**
     * @return the registered pages whose parent is this page
     */
    @Override
    public List<ConfigPage> getChildren( ConfigStructure configStructure )
    {
        List<ConfigPage> children = new ArrayList<>();
        for( ConfigPage page : ServerPluginManager.getInstance().get( ConfigPage.class ) )
        {
            if( PAGE_KEY.equals( page.getParentKey() ) )
            {
                children.add( page );
            }
        }
        return children;
    }
}
