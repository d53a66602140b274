package srv;

import com.inet.helpdesk.config.HDConfigKeys;

/**
 * The port of the database connector of the clients, from the settings.
 */
public class KonnektorPort {

    /**
     * @return the configured port
     */
    public static int get() {
        Integer port = HDConfigKeys.KONNEKTOR_PORT.getCurrent();
        return port == null ? 0 : port;
    }
}
