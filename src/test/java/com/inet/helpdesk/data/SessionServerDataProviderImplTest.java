/*
 * Checks the map that a session receives: the server's instance name, the HelpDesk user id and
 * whether the user is a supporter. With no current account the id is -1 and supporter is false. An
 * account carrying user id 42 gives 42, and the privileged account gives supporter true. The
 * current account is reset in finally because the user manager is shared by all tests.
 */
package com.inet.helpdesk.data;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.config.HelpDeskInstanceName;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A session is told the server's instance and who its user is in the HelpDesk.
 */
class SessionServerDataProviderImplTest {

    @Test
    void sessionGetsTheInstanceAndItsUser() {
        SessionServerDataProviderImpl provider = new SessionServerDataProviderImpl();
        Map<String, Object> data = provider.getSessionServerData();
        assertEquals( HelpDeskInstanceName.get(), data.get( "instancename" ) );
        assertEquals( -1, data.get( "userid" ) );
        assertEquals( false, data.get( "supporter" ) );

        MutableUserData userData = new MutableUserData();
        userData.put( HDUsersAndGroups.FIELD_USER_ID, 42 );
        // The account is built from data that holds only the HelpDesk user id, so "userid" must
        // come from that field.
        UserManager.getInstance().setCurrentUserAccount( UserManager.getInstance().createUserAccount( UserAccountType.Standard, userData ) );
        try {
            assertEquals( 42, provider.getSessionServerData().get( "userid" ) );
            UserManager.getInstance().setCurrentUserAccount( UserManager.getInstance().getUserAccount( UserManager.PRIVILEGED_ACCOUNT_ID ) );
            assertEquals( true, provider.getSessionServerData().get( "supporter" ) );
        } finally {
            UserManager.getInstance().setCurrentUserAccount( null );
        }
    }
}
