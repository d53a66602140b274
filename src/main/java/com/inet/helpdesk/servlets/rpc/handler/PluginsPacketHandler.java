package com.inet.helpdesk.servlets.rpc.handler;

import java.util.Map;

import javax.annotation.Nullable;

import com.inet.helpdesk.core.data.ServerInitializerStatus;
import com.inet.helpdesk.shared.communication.Plugins;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Answers the calls of {@link Plugins} of the plug-ins of the desktop client.
 */
public class PluginsPacketHandler extends SignedInPacketHandler implements Plugins
{
    private final ServerInitializerStatus status;

    private final ServerPluginManager     spm;

    private final UserResponseCreator     builder;

    /**
     * @param status tells whether the server is initialized
     * @param spm knows the loaded plug-ins
     * @param builder creates the answers about the users
     */
    public PluginsPacketHandler( ServerInitializerStatus status, ServerPluginManager spm, UserResponseCreator builder )
    {
        this.status = status;
        this.spm = spm;
        this.builder = builder;
    }

    @Override
    public Class<?> getRemoteInterface()
    {
        return Plugins.class;
    }

    @Override
    public boolean isServerInitialized()
    {
        return status.isInitialized();
    }

    @Override
    public boolean isPluginLoaded( String pluginId )
    {
        return spm.isPluginLoaded( pluginId );
    }

    @Override
    @Nullable
    public Map<String, Object> getUser( String accountId )
    {
        UserAccount account = UserManager.getInstance().getUserAccount( GUID.valueOf( accountId ) );
        return account == null ? null : builder.createResponse( account );
    }
}
