/*
 * Defines the autotext configuration page, placed under the templates page, with its key,
 * localized names, icon, template URL and help key. Access needs a current user who is a supporter
 * or holds either the configuration or the template-definition permission. Search suggestions may
 * include a link to this page, added when its full display name contains the query, plus one link
 * per autotext entry that LoadAutoTextUtil returns for a filter taken from the request properties.
 */
package com.inet.helpdesk.config.autotext;

import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.model.ConfigSearchSuggestion;
import com.inet.helpdesk.config.autotext.data.AutoTextEntry;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 *  Autotext Config page
 */
public class AutoTextConfigPage implements ConfigPage
{

    public String getPageKey()
    {
        return "configuration.autotext";
    }

    @Override
    public String getParentKey()
    {
        return "configuration.templates";
    }

    public String getShortDisplayName()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.autotext");
    }

    @Override
    public String getFullDisplayName()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.autotext.fulldisplayname");
    }

    public String getDescription()
    {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.autotext.description");
    }

    public URL getIconURL()
    {
        return getClass().getResource("/com/inet/helpdesk/config/autotext/images/autotext_48.png");
    }

    public String getRelativeTemplateUrl()
    {
        return "weblib/configuration.autotext.html";
    }

    public boolean isAccessAllowed()
    {
        // Having no current user account denies access outright, before any supporter or
        // permission check.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if (currentUserAccount == null)
        {
            return false;
        }
        // Supporters are let in without a permission check; everyone else must hold at least one
        // of the two permissions.
        if (HDUsersAndGroups.isSupporter(currentUserAccount))
        {
            return true;
        }
        return SystemPermissionChecker.hasAnyPermission(currentUserAccount, Permission.CONFIGURATION, HdPermissions.TEMPLATE_DEFINITION);
    }

    @Override
    public String getHelpKey()
    {
        return "configuration.autotext";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public List<ConfigSearchSuggestion> getSearchSuggestions( String query, Map<String, String> properties )
    {
        List<ConfigSearchSuggestion> results = new ArrayList<>();
        // A null or empty query returns an empty list without loading any entries.
        if ( query == null || query.isEmpty())
        {
            return results;
        }

        //get filter from subpage
        String filter = "visible";
        if (properties != null)
        {
            String prop = properties.get("filterAutoText");
            if (!StringFunctions.isEmpty(prop))
            {
                filter = prop;
            }
        }

        // Both sides are lowercased, so a query "AUTO" matches a name containing "auto"; this page
        // link gets the fixed weight 20.
        if (HelpdeskServerPlugin.CONFIG_PAGE_AUTOTEXT.getFullDisplayName().toLowerCase().contains(query.toLowerCase()))
        {
            results.add( new ConfigSearchSuggestion( HelpdeskServerPlugin.CONFIG_PAGE_AUTOTEXT.getFullDisplayName(),
                                                     "page/configuration.autotext/",
                                                     HelpdeskServerPlugin.MSG_CONFIG.getMsg( "configpage.configuration.templates" ),
                                                     20, true ) );
        }

        List<AutoTextEntry> autoTextEntries = LoadAutoTextUtil.getAutoTextEntries(filter, query);

        for (AutoTextEntry autoTextEntry : autoTextEntries)
        {
            // Only entries with a positive sort id become suggestions, and that sort id is used as
            // their weight; entries with zero or a negative sort id are skipped.
            if(autoTextEntry.getSortId() > 0)
            {
                // The path built here is "page/configuration.autotext/editautotext/" followed by
                // the entry id, so id 7 gives "page/configuration.autotext/editautotext/7".
                String path = "page/";

                path += "configuration.autotext";
                path += "/editautotext/";
                path += autoTextEntry.getId();

                results.add(new ConfigSearchSuggestion(
                        autoTextEntry.getLabel(),
                        path,
                        HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.autotext"),
                        autoTextEntry.getSortId()
                ));

            }
        }

        return results;
    }

}
