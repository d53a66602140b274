package srv;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.helpdesk.core.data.SwingClientActiveUsersInfo;
import com.inet.helpdesk.shared.ConnectorStatisticsProvider;
import com.inet.plugin.ServerPluginManager;

/**
 * The statistics of the connector of the desktop clients: "port" the port of the connector, "started" when the
 * server's interface to the clients started (milliseconds since 1970, 0 before it started) and "activeusers" the
 * number of users connected with a desktop client.
 */
public class HdConnectorStatisticsProvider implements ConnectorStatisticsProvider
{
    /**
     * {@inheritDoc}
     */
    @Override
    public Map<String, Object> getConnectorStatistics()
    {
        Map<String, Object> statistics = new LinkedHashMap<>();
        statistics.put( "port", KonnektorPort.get() );
        ServerInterface serverInterface = ServerInterface.getCurrent();
        statistics.put( "started", serverInterface == null ? 0L : serverInterface.getStartTime() );
        int activeUsers = 0;
        List<SwingClientActiveUsersInfo> infos = ServerPluginManager.getInstance().get( SwingClientActiveUsersInfo.class );
        for( SwingClientActiveUsersInfo info : infos )
        {
            activeUsers += info.getActiveSwingClientUsers().size();
        }
        statistics.put( "activeusers", activeUsers );
        return statistics;
    }
}
