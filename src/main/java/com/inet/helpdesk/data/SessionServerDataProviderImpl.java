package com.inet.helpdesk.data;

import java.util.LinkedHashMap;
import java.util.Map;

import com.inet.helpdesk.config.HelpDeskInstanceName;
import com.inet.helpdesk.core.data.SessionServerDataProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginDescription;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The data of the server for a session: "instancename" the name of the server's instance, "version" the version of
 * the HelpDesk plug-in, "userid" the HelpDesk id of the current user (-1 without one) and "supporter" whether he is a
 * supporter.
 */
public class SessionServerDataProviderImpl implements SessionServerDataProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getSessionServerData()
    {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put( "instancename", HelpDeskInstanceName.get() );
        ServerPluginDescription plugin = ServerPluginManager.getInstance().getPluginDescription( "helpdesk" );
        data.put( "version", plugin == null ? null : plugin.getVersion() );
        UserAccount account = UserManager.getInstance().getCurrentUserAccount();
        data.put( "userid", HDUsersAndGroups.getUserID( account ) );
        data.put( "supporter", HDUsersAndGroups.isSupporter( account ) );
        return data;
    }
}
