package srv.jtapi;

/**
 * The link to a telephone system: the server keeps one in {@code ServerUtilities.jtapiObs} when a telephone system is
 * connected, and the scheduled cycle lets it evaluate the callers each cycle.
 */
public interface JTAPIinterface
{
    /**
     * Evaluates the callers on hold, called once each cycle of the scheduled tasks.
     */
    void checkCallHolders();

    /**
     * @param id the id of a terminal
     * @return the information on the current call of the terminal
     */
    String getCallInformation( int id );

    /**
     * @param id the id of a terminal group
     * @return the number of terminals in it
     */
    int getTerminalCount( int id );
}
