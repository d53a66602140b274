/*
 * Constructs a ServerInterface to record its start, then registers a SwingClientActiveUsersInfo
 * that returns two fresh GUIDs, and reads the connector statistics map. The map must name
 * KonnektorPort, a start time no earlier than the test began and two active users. The users info
 * is unregistered in finally, so it does not reach other tests.
 */
package srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.data.SwingClientActiveUsersInfo;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;

/**
 * The statistics of the client connector: its port, the start of the server interface and the users of the desktop
 * clients.
 */
class HdConnectorStatisticsProviderTest {

    @Test
    void statisticsNameThePortTheStartAndTheActiveUsers() {
        // Taken before the ServerInterface is built, so "started" must be at least this value.
        long before = System.currentTimeMillis();
        new ServerInterface();
        // Two newly generated GUIDs are distinct, giving a set of size 2.
        SwingClientActiveUsersInfo clients = () -> Set.of( GUID.generateNew(), GUID.generateNew() );
        ServerPluginManager.getInstance().register( SwingClientActiveUsersInfo.class, clients );
        try {
            var statistics = new HdConnectorStatisticsProvider().getConnectorStatistics();
            assertEquals( KonnektorPort.get(), statistics.get( "port" ) );
            assertTrue( (Long)statistics.get( "started" ) >= before );
            assertEquals( 2, statistics.get( "activeusers" ) );
        } finally {
            ServerPluginManager.getInstance().unregister( SwingClientActiveUsersInfo.class, clients );
        }
    }
}
