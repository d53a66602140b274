/*
 * Registers the mail templates page in the configuration tree as a child of the templates page. It
 * supplies the page key, which also serves as the help key, display texts read from the
 * ConfigStructure message bundle, an icon, and the HTML view that the client loads. It also
 * decides which users may open the page.
 */
package com.inet.helpdesk.config.mailtemplates;

import java.net.URL;

import com.inet.classloader.I18nMessages;
import com.inet.config.structure.model.ConfigPage;
import com.inet.helpdesk.config.pages.TemplatesConfigPage;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The page of the mail templates, below the templates page; its view (configuration.mailtemplates.html)
 * edits the template sets, languages and templates through the "mailtemplates.*" service methods.
 */
public class MailTemplatesConfigPage implements ConfigPage
{
    /** The key of the page. */
    public static final String        PAGE_KEY = "configuration.mailtemplates";

    /**
     * Texts are looked up under the "configpage.configuration.mailtemplates" keys, with this class
     * passed to load the bundle.
     */
    private static final I18nMessages MSG      = new I18nMessages( "com.inet.helpdesk.config.i18n.ConfigStructure", MailTemplatesConfigPage.class );

    @Override
    public String getPageKey()
    {
        return PAGE_KEY;
    }

    @Override
    public String getParentKey()
    {
        return TemplatesConfigPage.PAGE_KEY;
    }

    @Override
    public String getShortDisplayName()
    {
        return MSG.getMsg( "configpage.configuration.mailtemplates" );
    }

    @Override
    public String getFullDisplayName()
    {
        return MSG.getMsg( "configpage.configuration.mailtemplates.fulldisplayname" );
    }

    @Override
    public String getDescription()
    {
        return MSG.getMsg( "configpage.configuration.mailtemplates.description" );
    }

    @Override
    public String getHelpKey()
    {
        return PAGE_KEY;
    }

    @Override
    public URL getIconURL()
    {
        // Class.getResource returns null when the image is not on the class path.
        return getClass().getResource( "/com/inet/helpdesk/config/mailtemplates/images/mailtemplates_48.png" );
    }

    @Override
    public String getRelativeTemplateUrl()
    {
        // A relative path, resolved by the configuration client.
        return "weblib/configuration.mailtemplates.html";
    }

    /**
     * Supporters, and users with the configuration or the template definition permission.
     */
    @Override
    public boolean isAccessAllowed()
    {
        // Without a current user, access is refused.
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        // Supporters may open the page whatever their permissions; any other user needs at least
        // one of the configuration or template definition permissions.
        return account != null && ( HDUsersAndGroups.isSupporter( account )
                        || SystemPermissionChecker.hasAnyPermission( account, Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION ) );
    }
}
