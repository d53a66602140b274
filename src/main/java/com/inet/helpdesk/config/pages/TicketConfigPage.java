/*
 * Defines the ticket configuration page and builds one child page for each configuration group it
 * claims. INCLUDED_GROUPS maps each claimed group key to the permissions its child page checks.
 * getChildren and getIncludedConfigGroups both filter the structure's groups by that map, so a key
 * listed there but absent from the structure yields no child and no included group. The top-level
 * page has no parent and priority 4000.
 */
package com.inet.helpdesk.config.pages;

import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigPage;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

public class TicketConfigPage implements ConfigPage {

    /**
     * Maps each group key to its permissions: "ticketvalues" is guarded by the template and ITIL
     * definition permissions, "ticketsettings" by the general configuration permission. Adding a
     * key here adds both a child page and an included group.
     */
    private static final Map<String, Permission[]> INCLUDED_GROUPS = new HashMap<String, Permission[]>() {{
        this.put("ticketvalues", new Permission[] {HdPermissions.TEMPLATE_DEFINITION, HdPermissions.ITIL_DEFINITION});
        this.put("ticketsettings", new Permission[] {Permission.CONFIGURATION});
    }};

    @Override
    public String getPageKey() {
        return "configuration.ticket";
    }

    
    @Override
    public String getParentKey() {
        return null;
    }

    
    @Override
    public Integer getOptionalPriority() {
        return 4000;
    }

    
    @Override
    public String getShortDisplayName() {
       return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.ticket");
    }

    
    @Override
    public String getFullDisplayName() {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.ticket");
    }

    
    @Override
    public String getDescription() {
        return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.ticket.description");
    }

    
    @Override
    public String getHelpKey() {
        return "configuration.ticket";
    }

    
    @Override
    public URL getIconURL() {
        return getClass().getResource("/com/inet/helpdesk/config/pages/ticket_48.png");
    }

    
    @Override
    public boolean isAccessAllowed() {
        // The top-level page opens for a user who holds any one of the three permissions used
        // across the child groups.
        return SystemPermissionChecker.hasAnyPermission(UserManager.getInstance().getCurrentUserAccount(), new Permission[]{
                HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION, HdPermissions.ITIL_DEFINITION
        });
    }

    @Override
    public List<ConfigPage> getChildren(ConfigStructure configStructure) {
        List<ConfigPage> children = new ArrayList<>();
        List<ConfigGroup> groups = configStructure.getGroups();
        // Children follow the order returned by getGroups, not the order of the map.
        for (ConfigGroup group : groups) {
            if (!INCLUDED_GROUPS.containsKey(group.getKey())) {
                continue;
            }
            children.add(new ConfigPage() {
                @Override
                public String getPageKey() {
                    // Keys derive from the group key, so "ticketvalues" gives page key
                    // "configuration.ticket.ticketvalues", help key "ticketvalues" and icon
                    // "/com/inet/helpdesk/config/pages/ticketvalues_48.png".
                    return "configuration.ticket." + group.getKey();
                }

                @Override
                public String getParentKey() {
                    return "configuration.ticket";
                }

                @Override
                public String getShortDisplayName() {
                    return group.getDisplayName();
                }

                @Override
                public String getFullDisplayName() {
                    return group.getDisplayName() + " - " + HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.ticket");
                }

                @Override
                public String getDescription() {
                    return HelpdeskServerPlugin.MSG_CONFIG.getMsg("configpage.configuration.ticket.description");
                }

                @Override
                public String getHelpKey() {
                    return group.getKey();
                }

                @Override
                public URL getIconURL() {
                    return getClass().getResource("/com/inet/helpdesk/config/pages/" + group.getKey() + "_48.png");
                }

                @Override
                public boolean isAccessAllowed() {
                    // This lookup cannot miss, because only groups whose key is in the map reach
                    // this point.
                    return SystemPermissionChecker.checkAccess(INCLUDED_GROUPS.get(group.getKey()));
                }

                @Override
                public Set<String> getIncludedConfigGroups(ConfigStructure configStructure) {
                    // Each child claims only its own group.
                    return new HashSet<>(Arrays.asList(group.getKey()));
                }
            });
        }

        return children;
    }

    @Override
    public Set<String> getIncludedConfigGroups(ConfigStructure configStructure) {
        // Returns the keys of the claimed groups present in the structure, which is the union of
        // what the children claim.
        return configStructure.getGroups().stream().filter(group -> INCLUDED_GROUPS.containsKey(group.getKey())).map(ConfigGroup::getKey).collect(Collectors.toSet());
    }
}
