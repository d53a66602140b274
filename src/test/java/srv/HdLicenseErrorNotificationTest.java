/*
 * Creates a Standard account and gives it the named-user licence permissions, then calls
 * HdLicenseObserver.resetLicenseCount to recount. It expects exactly one critical "hdlicenseerror"
 * notification whose message contains "allows 0". cleanUp removes the permissions and recounts, so
 * the state does not reach other tests.
 */
package srv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.notification.Notification;
import com.inet.notification.NotificationManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The licence grants no named users: as soon as one exists, the licence error notification reports it.
 */
class HdLicenseErrorNotificationTest {

    private UserAccount account;

    @AfterEach
    void cleanUp() {
        UserManager.getInstance().updateUserPermissions( account.getID(), Set.of() );
        HdLicenseObserver.resetLicenseCount();
    }

    @Test
    void namedUserBeyondTheLicenceIsReported() {
        UserManager users = UserManager.getInstance();
        account = users.createUserAccount( UserAccountType.Standard, new MutableUserData() );
        users.updateUserPermissions( account.getID(), Set.of( HdPermissions.getNamedUserLicensePermissions() ) );

        // The recount must follow the permission update, since the notification depends on what it
        // counts.
        HdLicenseObserver.resetLicenseCount();

        List<Notification> notifications = NotificationManager.getInstance().getNotifications( "hdlicenseerror" );
        assertEquals( 1, notifications.size() );
        assertTrue( notifications.get( 0 ).isCritical() );
        // The full message is passed as failure text to show what was reported.
        assertTrue( notifications.get( 0 ).getMessage().contains( "allows 0" ), notifications.get( 0 ).getMessage() );
    }
}
