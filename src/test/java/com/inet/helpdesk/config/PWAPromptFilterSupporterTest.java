/*
 * Calls canShowPWAPrompt once without a signed-in user. It then calls it again inside the scope of
 * a fresh user holding only the dispatcher permission, and once more for a user holding only the
 * configuration permission. The results are collected in order and must be false, true, false.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The prompt to install the web client as an app shows only to supporters, not to other users or without a user.
 */
class PWAPromptFilterSupporterTest {

    @Test
    void promptOnlyForSupporters() throws Exception {
        PWAPromptFilterSupporter filter = new PWAPromptFilterSupporter();
        List<Boolean> shown = new ArrayList<>();
        shown.add( filter.canShowPWAPrompt() );
        for( Permission permission : new Permission[] { HdPermissions.DISPATCHER, Permission.CONFIGURATION } ) {
            // A new account for each permission, so the second user never also holds the
            // dispatcher permission.
            UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData() );
            UserManager.getInstance().updateUserPermissions( account.getID(), Set.of( permission ) );
            // Closing the scope at the end of each pass signs the user out, so no user carries
            // over into the next check.
            try( UserAccountScope scope = UserAccountScope.create( account.getID() ) ) {
                shown.add( filter.canShowPWAPrompt() );
            }
        }
        assertEquals( List.of( false, true, false ), shown );
    }
}
