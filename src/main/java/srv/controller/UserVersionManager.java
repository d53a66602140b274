package srv.controller;

import com.inet.id.GUID;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Counts the changes of user accounts, so that a client session can tell whether the users it has
 * read are still current: the user version grows with every change of any account, and each account
 * has the version of its own last change.
 */
public class UserVersionManager {
    private static final UserVersionManager INSTANCE = new UserVersionManager();

    private final Map<GUID, Integer> versions = new ConcurrentHashMap<>();

    private int currentVersion;

    /**
     * @return the instance
     */
    public static UserVersionManager getInstance() {
        return INSTANCE;
    }

    /**
     * Records a change of an account.
     *
     * @param accountID the changed account
     */
    public synchronized void incUserVersion(GUID accountID) {
        currentVersion++;
        versions.put(accountID, Integer.valueOf(currentVersion));
    }

    /**
     * Forgets a deleted account; the deletion is a change of the users as well.
     *
     * @param accountID the deleted account
     */
    public synchronized void removeVersions(GUID accountID) {
        currentVersion++;
        versions.remove(accountID);
    }

    /**
     * @return the version of the users, grown with each change
     */
    public synchronized int getCurrentUserVersion() {
        return currentVersion;
    }
}
