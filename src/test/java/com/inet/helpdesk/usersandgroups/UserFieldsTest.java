/*
 * Checks the value limits of the HelpDesk user fields and the options their field definitions read
 * from the database. setUp seeds locations, languages and actions, then reloads the location and
 * action managers so their caches hold these rows. It registers the fields, a database-backed user
 * manager, location data access and the HelpDesk group manager factory, and connects the group
 * manager so groups are stored. The test writes single fields through UserManager.updateUserData,
 * then queries the location, language and allowed-actions definitions. field, labels and items
 * only adapt types and flatten JSON for assertions.
 */
package com.inet.helpdesk.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.inet.field.SelectOption;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.ConnectionCreationListener;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.data.LocationDataAccessImpl;
import com.inet.helpdesk.shared.communication.LocationDataAccess;
import com.inet.helpdesk.usersandgroups.groups.HelpDeskUserGroupManagerFactory;
import com.inet.helpdesk.usersandgroups.ui.fields.user.AllowedActionsUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LanguageUserFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.user.LocationUserFieldDefinition;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.FieldValidationException;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.UserGroupManagerFactory;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The HelpDesk user fields check their values, and the field definitions of the user manager give
 * their options from the database.
 */
class UserFieldsTest {

    /**
     * Created once in setUp, shared by all steps, and closed in tearDown.
     */
    private static TestDatabase db;

    @BeforeAll
    static void setUp() throws SQLException {
        db = TestDatabase.create( "hd_test_us_fields" );
        try( Connection con = db.getFactory().getConnection(); Statement st = con.createStatement() ) {
            // Location 3 is flagged as deleted (geloescht 1). The option lists below show only
            // Berlin and Bonn.
            st.execute( "INSERT INTO tblGebaeude (GebID, GebBezeichnung, geloescht) VALUES (1, 'Berlin', 0), (2, 'Bonn', 0), (3, 'Old', 1)" );
            st.execute( "INSERT INTO tblSprachen (SprID, Sprache) VALUES ('de', 'Deutsch'), ('en', 'English')" );
            // Clearing the table leaves exactly the three actions inserted next. The
            // allowed-actions JSON below lists only these.
            st.execute( "DELETE FROM tblAktionen" );
            // The IDs 2, -12 and 1 are used later: 2 is granted directly to a user, and -12 and 1
            // come from a resource.
            st.execute( "INSERT INTO tblAktionen (AktID, AktBezeichnung) VALUES (2, 'Close'), (-12, 'Assign to me'), (1, 'Assign')" );
        }
        // The reloads must follow the inserts, otherwise the managers would keep their earlier
        // rows and Bonn or the actions would be unknown.
        LocationManager.getInstance().reloadFromDatabase();
        ActionManager.getInstance().reloadFromDatabase();
        UsersTestSetup.registerFields();
        UsersTestSetup.registerUserManagerOverDatabase();
        UsersTestSetup.register( LocationDataAccess.class, new LocationDataAccessImpl() );
        UsersTestSetup.register( UserGroupManagerFactory.class, new HelpDeskUserGroupManagerFactory() );
        ( (ConnectionCreationListener)UserGroupManager.getInstance() ).connectionCreated();
    }

    @AfterAll
    static void tearDown() throws SQLException {
        UsersTestSetup.unregisterAll();
        db.close();
    }

    @Test
    void fieldsCheckValuesAndDefinitionsGiveTheirOptions() {
        UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData() );
        // Each update carries only one field, so a rejected value throws FieldValidationException
        // out of updateUserData into assertThrows without touching other fields.
        BiConsumer<UserField<Object>, Object> update = ( field, value ) -> {
            MutableUserData data = new MutableUserData();
            data.put( field, value );
            UserManager.getInstance().updateUserData( account.getID(), data );
        };
        // FIELD_CUSTOM_1 rejects 256 characters, while FIELD_CUSTOM_6 accepts exactly 1000 and
        // rejects 1001.
        assertThrows( FieldValidationException.class, () -> update.accept( field( HDUsersAndGroups.FIELD_CUSTOM_1 ), "x".repeat( 256 ) ) );
        update.accept( field( HDUsersAndGroups.FIELD_CUSTOM_6 ), "x".repeat( 1000 ) );
        assertThrows( FieldValidationException.class, () -> update.accept( field( HDUsersAndGroups.FIELD_CUSTOM_6 ), "x".repeat( 1001 ) ) );
        assertThrows( FieldValidationException.class, () -> update.accept( field( HDUsersAndGroups.FIELD_LUMP_SUM_1 ), 1000.5 ) );
        // Location -1 and the language "deu" are rejected, while location 2 (Bonn) is accepted.
        assertThrows( FieldValidationException.class, () -> update.accept( field( HDUsersAndGroups.FIELD_LOCATION_ID ), -1 ) );
        assertThrows( FieldValidationException.class, () -> update.accept( field( HDUsersAndGroups.FIELD_LANGUAGE ), "deu" ) );
        update.accept( field( HDUsersAndGroups.FIELD_LOCATION_ID ), 2 );
        // The rejected 1001-character update left the stored 1000-character value unchanged.
        assertEquals( "x".repeat( 1000 ), UserManager.getInstance().getUserAccount( account.getID() ).getValue( HDUsersAndGroups.FIELD_CUSTOM_6 ) );

        LocationUserFieldDefinition location = new LocationUserFieldDefinition( 120 );
        // An empty filter lists both live locations. The filter "bo" matches "Bonn" despite the
        // capital B, so matching ignores case.
        assertEquals( List.of( "Berlin", "Bonn" ), labels( location.getOptions( null, "", 0, 10 ).getOptions() ) );
        assertEquals( List.of( "Bonn" ), labels( location.getOptions( null, "bo", 0, 10 ).getOptions() ) );
        // The stored location ID 2 is shown with its label from the location data.
        assertEquals( "Bonn", location.getValue( UserManager.getInstance().getUserAccount( account.getID() ) ).getLabel() );
        // convertFromString takes the JSON of a SelectOption and returns its numeric ID, so "2"
        // becomes 2.
        assertEquals( 2, location.convertFromString( new Json().toJson( new SelectOption( "2", "Bonn" ) ) ) );

        LanguageUserFieldDefinition language = new LanguageUserFieldDefinition( 170 );
        assertEquals( 2, language.getOptions( null, "", 0, 10 ).getTotalCount() );
        assertEquals( "xx", language.getValue( account ).getValue() );

        MutableUserData actions = new MutableUserData();
        // The user is allowed action 2 directly and, through the Support resource, -12 and 1.
        actions.put( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS, Set.of( 2 ) );
        UserAccount withActions = UserManager.getInstance().createUserAccount( UserAccountType.Standard, actions );
        MutableUserGroupData resourceActions = new MutableUserGroupData();
        resourceActions.put( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS, Set.of( -12, 1 ) );
        UserGroupManager.getInstance().createGroup( HDUsersAndGroups.RESOURCE, "Support", null, resourceActions, List.of( withActions.getID() ) );
        // The value is serialized to JSON and parsed back, so the assertions read the same
        // structure the JSON form has.
        JsonObject value = JsonParser.parseString( new Json().toJson( new AllowedActionsUserFieldDefinition().getFieldValue( withActions ) ) ).getAsJsonObject();
        // The "value" entry holds only the user's own action, not those from the resource.
        assertEquals( "[2]", value.get( "value" ).getAsString() );
        // Items are compared as "selected/inherited": Close is selected directly, while Assign to
        // me and Assign are only inherited from the resource.
        assertEquals( Map.of( "Assign to me", "false/true", "Close", "true/false" ), items( value.getAsJsonObject( "generalGroup" ) ) );
        assertEquals( Map.of( "Assign", "false/true" ), items( value.getAsJsonArray( "actionGroups" ).get( 0 ).getAsJsonObject() ) );
        // The effective set joins the user's own action with those of the user's resource.
        assertEquals( Set.of( 2, -12, 1 ), HDUsersAndGroups.getEffectiveAllowedActionsForUser( withActions ) );
    }

    /**
     * The raw cast lets one BiConsumer take fields of any value type. A value of the wrong type is
     * not caught at compile time.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static UserField<Object> field( UserField<?> field ) {
        return (UserField)field;
    }

    private static List<String> labels( List<? extends SelectOption<?>> options ) {
        return options.stream().map( SelectOption::getLabel ).collect( Collectors.toList() );
    }

    /**
     * Collectors.toMap throws IllegalStateException if two items share a name.
     */
    private static Map<String, String> items( JsonObject group ) {
        JsonArray items = group.getAsJsonArray( "items" );
        return items.asList().stream().map( e -> e.getAsJsonObject() ).collect( Collectors.toMap( o -> o.get( "name" ).getAsString(),
                                                                                                   o -> o.get( "selected" ).getAsBoolean() + "/"
                                                                                                       + o.get( "inherited" ).getAsBoolean() ) );
    }
}
