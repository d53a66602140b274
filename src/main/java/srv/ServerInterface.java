package srv;

/**
 * The server's interface to its desktop clients. The plug-in creates it once when it registers its extensions; it
 * makes itself the current one and notes when it started.
 */
public class ServerInterface
{
    private static volatile ServerInterface current;

    private final long                      startTime;

    /**
     * Creates the interface and makes it the current one.
     */
    public ServerInterface()
    {
        startTime = System.currentTimeMillis();
        current = this;
    }

    /**
     * @return the current interface, null before the plug-in created one
     */
    public static ServerInterface getCurrent()
    {
        return current;
    }

    /**
     * @return when the interface started, in milliseconds since 1970
     */
    public long getStartTime()
    {
        return startTime;
    }
}
