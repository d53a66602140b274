package srv.controller;

import com.inet.id.GUID;

/**
 * Counts the changes of user accounts, so that a client session can tell whether the users it has
 * read are still current: the user version grows with every change of any account.
 */
public class UserVersionManager {
    private static final UserVersionManager INSTANCE = new UserVersionManager();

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
    }

    /**
     * Records the deletion of an account, a change of the users as well.
     *
     * @param accountID the deleted account
     */
    public synchronized void removeVersions(GUID accountID) {
        currentVersion++;
    }

    /**
     * @return the version of the users, grown with each change
     */
    public synchronized int getCurrentUserVersion() {
        return currentVersion;
    }
}
