package srv.controller;

import com.inet.usersandgroups.api.user.UserAccount;

import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nullable;

/**
 * The session of one client of a user: the tickets it has open are counted, and a closed session holds no ticket.
 */
public class ClientSession {
    private static final AtomicInteger SESSION_IDS = new AtomicInteger();

    private final UserAccount owner;

    private final String clientID;

    private final int sessionID;

    private volatile boolean closed;

    private volatile int countOfOpenOrders;

    /**
     * @param owner the user of the session
     * @param clientID the id of the client, may be null
     */
    protected ClientSession(UserAccount owner, @Nullable String clientID) {
        this.owner = owner;
        this.clientID = clientID;
        this.sessionID = SESSION_IDS.incrementAndGet();
    }

    /**
     * @param owner the user of the session
     * @param clientID the id of the client
     * @return a new open session with an id of its own
     */
    public static ClientSession create(UserAccount owner, String clientID) {
        return new ClientSession(owner, clientID);
    }

    /**
     * @return the user of the session
     */
    public UserAccount getOwner() {
        return owner;
    }

    /**
     * @return the id of the client, null if unknown
     */
    @Nullable
    public String getClientID() {
        return clientID;
    }

    /**
     * @return the id of the session, unique while the server runs
     */
    public int getSessionID() {
        return sessionID;
    }

    /**
     * @return whether the session is closed
     */
    public boolean isClosed() {
        return closed;
    }

    /**
     * Closes the session; the tickets it has open are released when they are next checked.
     */
    public void close() {
        closed = true;
    }

    /**
     * @return the number of tickets the session has open
     */
    public int getCountOfOpenOrders() {
        return countOfOpenOrders;
    }

    /**
     * @param count the number of tickets the session has open
     */
    public void setCountOfOpenOrders(int count) {
        this.countOfOpenOrders = count;
    }

    @Override
    public String toString() {
        return "Session " + sessionID + " of " + owner.getDisplayName();
    }
}
