/*
 * Checks the user and device packet handlers of the JSON RPC layer against a fresh test database.
 * Each handler call first sets the current user account, then turns the handler's answer into JSON
 * text, so the assertions compare strings. setUp creates the database and registers the user
 * fields and the end-user filter with the plug-in manager. tearDown clears the current user and
 * undoes those registrations in reverse order. The test builds users, permissions and resource
 * memberships, then drives search, details, temp-user listing, current user, and device copy and
 * delete through the handlers.
 */
package com.inet.helpdesk.servlets.rpc.handler;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.servlets.rpc.PacketHandler;
import com.inet.helpdesk.plugins.inventory.server.api.AssetManager;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.filter.EndUserFilter;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.filter.UserOrGroupFilter;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The packet handlers of users and devices answer signed-in users (devices: supporters) as the JSON RPC servlet calls
 * them, by method name with JSON arguments.
 */
class UserHandlersTest {

    /**
     * Shared by the search and detail handlers, so both render users through the same response
     * creator.
     */
    private final UserResponseCreator builder = new UserResponseCreator();

    /**
     * Registered in setUp as a UserOrGroupFilter; the search with filter name "enduser" is
     * expected to drop the dispatcher, which shows this filter being applied.
     */
    private final EndUserFilter       filter  = new EndUserFilter();

    private TestDatabase              db;

    @BeforeEach
    void setUp() throws Exception {
        // The schema name is the one the raw INSERT in the test writes into, so the two have to
        // change together.
        db = TestDatabase.create( "hd_test_cm_handlers" );
        // Registers the user fields so that the numeric user id set by user() is a known field
        // when accounts are created.
        HDUsersAndGroups.getUserFieldsForRegistration().forEach( field -> ServerPluginManager.getInstance().register( UserField.class, field ) );
        ServerPluginManager.getInstance().register( UserOrGroupFilter.class, filter );
    }

    @AfterEach
    void tearDown() throws Exception {
        // call() leaves the last account set, so the current user is cleared first to keep a
        // signed-in account out of the next test.
        UserManager.getInstance().setCurrentUserAccount( null );
        ServerPluginManager.getInstance().unregister( UserOrGroupFilter.class, filter );
        HDUsersAndGroups.getUserFieldsForRegistration().forEach( field -> ServerPluginManager.getInstance().unregister( UserField.class, field ) );
        db.close();
    }

    /**
     * Creates an account of the given type with a numeric user id and a last name; the last name
     * is what the search matches and what names() pulls out.
     */
    private static UserAccount user( UserAccountType type, int id, String name ) {
        MutableUserData data = new MutableUserData();
        data.put( HDUsersAndGroups.FIELD_USER_ID, Integer.valueOf( id ) );
        data.put( UsersAndGroups.FIELD_LASTNAME, name );
        return UserManager.getInstance().createUserAccount( type, data );
    }

    /**
     * The current user is set before the call because the handlers check permissions against it;
     * passing null means nobody is signed in, which the search handler answers with
     * AccessDeniedException.
     */
    private static String call( PacketHandler handler, UserAccount as, String method, String arguments ) throws Exception {
        UserManager.getInstance().setCurrentUserAccount( as );
        return new com.inet.lib.json.Json().toJson( handler.handle( method, arguments ) );
    }

    @Test
    void usersAreFoundFilteredAndDetailedAndDevicesCopiedBySupporters() throws Exception {
        UserAccount dora = user( UserAccountType.Standard, 7601, "Zelda" );
        // Only dora gains the dispatcher permission: she becomes the supporter in getCurrentUser,
        // may copy and delete devices, and is left out of the end-user filtered search.
        UserManager.getInstance().updateUserPermissions( dora.getID(), Set.of( HdPermissions.DISPATCHER ), Set.of() );
        UserAccount eve = user( UserAccountType.Standard, 7602, "Zelma" );
        UserAccount tim = user( UserAccountType.Temp, 7603, "Timo Temp" );
        // An inactive temp user, which the temp-user listing is expected to omit.
        UserManager.getInstance().setUserAccountInactive( user( UserAccountType.Temp, 7604, "Tomo Temp" ).getID() );
        // Puts dora in resources 7 and 3 and eve in 3; getCurrentUser answers dora's resources as
        // [3,7], not in the insertion order 7, 3.
        TestDatabase.execute( "INSERT INTO hd_test_cm_handlers.tblRessourcenUser ( ResID, UsrID ) VALUES ( 7, 7601 ), ( 3, 7601 ), ( 3, 7602 )" );

        PacketHandler search = new UserSearchHandler( ServerPluginManager.getInstance(), builder );
        // The arguments are a JSON array of the search text, an optional filter name and a number;
        // without a signed-in user the search is refused.
        assertThrows( AccessDeniedException.class, () -> call( search, null, "searchUsers", "[\"Zel\",null,5]" ) );
        // Both last names start with "Zel"; names() reduces each returned user object to its
        // quoted name.
        assertEquals( "[\"Zelda\",\"Zelma\"]", names( call( search, eve, "searchUsers", "[\"Zel\",null,5]" ) ) );
        assertEquals( "[\"Zelma\"]", names( call( search, eve, "searchUsers", "[\"Zel\",\"enduser\",5]" ) ) );
        // An unknown filter name is an error, not an empty result.
        assertThrows( IllegalArgumentException.class, () -> call( search, eve, "searchUsers", "[\"Zel\",\"nofilter\",5]" ) );

        // The full detail object for eve: id is the numeric user id, account the GUID, and the
        // unset email, location and group come out as null, 0 and null.
        assertEquals( "{\"id\":7602,\"account\":\"" + eve.getID() + "\",\"name\":\"Zelma\",\"type\":\"Standard\",\"active\":true,\"email\":null,\"location\":0,\"group\":null}",
                      call( new UserDetailHandler( builder ), eve, "getUserDetails", "[7602]" ) );
        // An id with no user gives JSON null rather than an exception.
        assertEquals( "null", call( new UserDetailHandler( builder ), eve, "getUserDetails", "[7699]" ) );
        String temps = call( new ListTempUsersHandler(), eve, "listTempUsers", "" );
        // The answer maps account GUIDs to names; only the active temp user appears, so neither
        // the inactive temp user nor a standard user is in it.
        assertTrue( temps.contains( "\"" + tim.getID() + "\":\"Timo Temp\"" ) && !temps.contains( "Tomo" ) && !temps.contains( "Zelma" ), temps );
        String current = call( new CurrentUserHandler( db.getFactory() ), dora, "getCurrentUser", "" );
        // Only the tail from the "supporter" key on is compared, which leaves the earlier user
        // fields out of the check.
        assertEquals( "\"supporter\":true,\"resources\":[3,7]}", current.substring( current.indexOf( "\"supporter\"" ) ) );

        MutableAssetData pc = new MutableAssetData();
        pc.put( AssetFields.FIELD_NAME, "PC 1" );
        // The import name is set so the test can check that the copy does not keep it.
        pc.put( AssetFields.FIELD_IMPORT_NAME, "ldap" );
        GUID original = AssetManager.getInstance().createAsset( pc, java.util.List.of(), true );
        PacketHandler devices = new CopyDeleteDeviceHandler();
        // Copying needs the permission dora has; eve has none.
        assertThrows( AccessDeniedException.class, () -> call( devices, eve, "copyDevice", "[\"" + original + "\"]" ) );
        // The copy handler answers the new asset's GUID as a JSON string.
        GUID copy = GUID.valueOf( new com.inet.lib.json.Json().fromJson( call( devices, dora, "copyDevice", "[\"" + original + "\"]" ), String.class ) );
        assertEquals( "PC 1", AssetManager.getInstance().getAsset( copy ).getValue( AssetFields.FIELD_NAME ) );
        assertNull( AssetManager.getInstance().getAsset( copy ).getValue( AssetFields.FIELD_IMPORT_NAME ) );
        // deleteDevices takes a single array of GUIDs, here both the original and the copy.
        call( devices, dora, "deleteDevices", "[[\"" + original + "\",\"" + copy + "\"]]" );
        assertNull( AssetManager.getInstance().getAsset( original ) );
    }

    private static String names( String users ) {
        // Replaces each flat JSON object with its quoted name value, so
        // [{…"name":"Zelda"…},{…"name":"Zelma"…}] becomes ["Zelda","Zelma"]; an object with nested
        // braces would not match [^}]*.
        return users.replaceAll( "\\{[^}]*\"name\":(\"[^\"]*\")[^}]*\\}", "$1" );
    }
}
