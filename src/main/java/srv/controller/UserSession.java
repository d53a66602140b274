package srv.controller;

import com.inet.usersandgroups.api.user.UserAccount;

import javax.annotation.Nullable;

/**
 * The session of a connected desktop client: besides the tickets it has open it knows the version of the ticket
 * list it has checked last.
 */
public class UserSession extends ClientSession {
    private volatile int checkedVersion;

    /**
     * @param owner the user of the session
     * @param clientID the id of the client, may be null
     */
    public UserSession(UserAccount owner, @Nullable String clientID) {
        super(owner, clientID);
    }

    /**
     * @return the version of the ticket list the client has checked last
     */
    public int getCheckedVersion() {
        return checkedVersion;
    }

    /**
     * @param checkedVersion the version of the ticket list the client has checked last
     */
    public void setCheckedVersion(int checkedVersion) {
        this.checkedVersion = checkedVersion;
    }
}
