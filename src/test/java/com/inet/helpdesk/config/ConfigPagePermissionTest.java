/*
 * The test registers the ITIL provider, the ticket values provider and the ticket page with the
 * plug-in manager. It then requests the page configuration.ticket.ticketvalues through
 * SignedInServer, reassigning its user field before each request to an account that holds a single
 * permission. Each provider's key must appear in the JSON body only for its permission. restore
 * undoes the registrations and the configuration switch after each test, because the plug-in
 * manager and the current configuration are shared.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigPageServlet;
import com.inet.config.structure.model.ConfigPage;
import com.inet.config.structure.provider.ConfigStructureProvider;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.config.pages.TicketConfigPage;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.permissions.Permission;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Job 1: the ticket value settings appear only to users with the permission their provider
 * requires: the ITIL types to holders of the ITIL permission, the categories to holders of the
 * template permission, and a value of the other provider is not saved. The ticket page shows the
 * group as its child page.
 */
class ConfigPagePermissionTest {

    private final Configuration                 before    = ConfigurationManager.getInstance().getCurrent();

    /**
     * The same instances are registered in the test and unregistered in restore, so unregister
     * finds them.
     */
    private final List<ConfigStructureProvider> providers = List.of( new ITILConfigStructureProvider(), new HDConfigStructureProviderTicketValues( null ) );

    private final ConfigPage                    page      = new TicketConfigPage();

    @AfterEach
    void restore() {
        ConfigurationManager.getInstance().setCurrent( before );
        providers.forEach( p -> ServerPluginManager.getInstance().unregister( ConfigStructureProvider.class, p ) );
        ServerPluginManager.getInstance().unregister( ConfigPage.class, page );
    }

    @Test
    void settingsAppearByPermission() throws Exception {
        ConfigurationManager.getInstance().setCurrent( new Configuration( null ) );
        providers.forEach( p -> ServerPluginManager.getInstance().register( ConfigStructureProvider.class, p ) );
        ServerPluginManager.getInstance().register( ConfigPage.class, page );
        try( TestDatabase db = TestDatabase.create( "hd_test_cf_pages" ); SignedInServer server = new SignedInServer( "/config/page/*", new ConfigPageServlet() ) ) {
            ItilManager.getInstance().reloadFromDatabase();
            CategoryManager.getInstance().reloadFromDatabase();
            // No user has been assigned to the server yet, and the child page must answer 404.
            assertEquals( 404, server.get( "/config/page/configuration.ticket.ticketvalues" ).statusCode(), "no child page of a group the user does not see" );

            server.user = user( HdPermissions.ITIL_DEFINITION );
            String itilOnly = page( server );
            assertTrue( itilOnly.contains( "\"key\":\"helpdesk.main.itil\"" ), itilOnly );
            assertFalse( itilOnly.contains( "helpdesk.main.categories" ) );
            // This user cannot see the categories provider, so posting its field is answered with
            // a message naming the field instead of being saved.
            String refused = new String( server.post( "/config/page/configuration.ticket.ticketvalues", "{\"Categories\":[]}" ).body(), StandardCharsets.UTF_8 );
            assertEquals( "The page configuration.ticket.ticketvalues has no field Categories", refused );

            server.user = user( HdPermissions.TEMPLATE_DEFINITION );
            String categoriesOnly = page( server );
            assertTrue( categoriesOnly.contains( "\"key\":\"helpdesk.main.categories\"" ), categoriesOnly );
            assertFalse( categoriesOnly.contains( "helpdesk.main.itil" ) );

            server.user = user( Permission.CONFIGURATION );
            // The configuration permission alone shows no filled category list.
            assertFalse( page( server ).contains( "\"categories\":[{" ) );
        }
    }

    private static String page( SignedInServer server ) throws Exception {
        return new String( server.get( "/config/page/configuration.ticket.ticketvalues" ).body(), StandardCharsets.UTF_8 );
    }

    /**
     * Each call creates a new standard account with exactly this one permission and reads it back
     * by id, so the returned account carries the permission just set.
     */
    private static UserAccount user( Permission permission ) {
        UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData() );
        UserManager.getInstance().updateUserPermissions( account.getID(), Set.of( permission ) );
        return UserManager.getInstance().getUserAccount( account.getID() );
    }
}
