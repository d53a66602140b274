/*
 * Checks how the old user data model maps onto the new user fields, using shared registries for
 * fields, a stub translation connector and a room field definition. HDFieldLocator is tested in
 * both directions: old database keys to new fields, new fields to old fields, and fields to
 * translation keys. HDFieldDisplayNameProvider is tested for display names that come from resource
 * texts or from database translations, including a missing text and a failing lookup.
 * UserModelConverter is then tested turning a new-style UserAccount into the old User. tearDown
 * removes every registration after the test.
 */
package com.inet.helpdesk.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.SQLException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.shared.model.user.User;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDStringUserFieldDefinition;
import com.inet.id.GUID;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * The keys of the old user data model lead to the new fields, their display names and the old form
 * of a user account.
 */
class FieldMappingTest {

    /**
     * Stub for database translations with three cases: "UF_department" fails with SQLException,
     * "UF_room" has English and German texts, and every other key has no texts.
     */
    private final TranslationTextConnector texts = new TranslationTextConnector() {

        @Override
        public Map<String, String> getTranslationTexts( String pluginId, String textKey ) throws SQLException {
            if( textKey.equals( "UF_department" ) ) {
                throw new SQLException( "no table" );
            }
            return textKey.equals( "UF_room" ) ? Map.of( "en", "Office", "de", "Büro" ) : Map.of();
        }

        @Override
        public void saveTranslationText( String pluginId, String textKey, String languageKey, String text ) {
            // Any attempt to save a translation fails the test.
            throw new IllegalStateException( "not written by this test" );
        }
    };

    /**
     * Room field definition, registered only inside the test method and unregistered again in
     * tearDown.
     */
    private final UserFieldDefinition<String> room = new HDStringUserFieldDefinition( "user.masterdata", 140, HDUsersAndGroups.FIELD_ROOM );

    @AfterEach
    void tearDown() {
        // The registries are process-wide singletons, so an extension left registered here would
        // still be active in later tests.
        UsersTestSetup.unregisterAll();
        DynamicExtensionManager.getInstance().unregister( UserFieldDefinition.class, room );
    }

    @Test
    void oldKeysLeadToNewFieldsDisplayNamesAndTheOldUser() throws SQLException {
        UsersTestSetup.registerFields();
        UsersTestSetup.register( TranslationTextConnector.class, texts );
        DynamicExtensionManager.getInstance().register( UserFieldDefinition.class, room );

        assertSame( HDUsersAndGroups.FIELD_LOCATION_ID, HDFieldLocator.getUserFieldForDBKey( "GebID" ) );
        assertSame( UsersAndGroups.FIELD_EMAIL, HDFieldLocator.getUserFieldForDBKey( "Email" ) );
        // An unknown key throws instead of returning null.
        assertThrows( IllegalArgumentException.class, () -> HDFieldLocator.getUserFieldForDBKey( "Unknown" ) );
        assertSame( Field.USERDATA_COSTCENTRE, HDFieldLocator.getOldDbFieldForNewField( HDUsersAndGroups.FIELD_COST_CENTRE ) );
        assertEquals( "UF_room", HDFieldLocator.getTranslationKeyForOldField( Field.USERDATA_ROOM ) );
        assertSame( HDUsersAndGroups.FIELD_ROOM, HDFieldLocator.getFieldToTranslateByTranslationKey( "UF_room" ) );
        // Email has no database translation, so it has no translation key.
        assertNull( HDFieldLocator.getTranslationKeyForNewField( UsersAndGroups.FIELD_EMAIL ) );

        assertEquals( "Room", HDFieldDisplayNameProvider.getDisplayNameForOldField( Field.USERDATA_ROOM ) );
        assertEquals( "Büro", HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase( HDUsersAndGroups.FIELD_ROOM, Locale.GERMAN ) );
        // There is no French text, so the expected result is the English "Office".
        assertEquals( "Office", HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase( HDUsersAndGroups.FIELD_ROOM, Locale.FRENCH ) );
        // "UF_costcentre" gets an empty map from the stub, and the expected result is the key
        // wrapped in dollar signs.
        assertEquals( "$UF_costcentre$", HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase( HDUsersAndGroups.FIELD_COST_CENTRE ) );
        // The stub throws for "UF_department", and the expected result is the key wrapped in
        // exclamation marks instead of an exception.
        assertEquals( "!UF_department!", HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase( HDUsersAndGroups.FIELD_DEPARTMENT ) );

        MutableUserData data = new MutableUserData();
        data.put( UsersAndGroups.FIELD_FIRSTNAME, "Ada" );
        data.put( UsersAndGroups.FIELD_LASTNAME, "Lovelace" );
        // Two addresses in one semicolon-separated string; the check on the converted user expects
        // a two-element array.
        data.put( UsersAndGroups.FIELD_EMAIL, "ada@example.com;al@example.com" );
        data.put( HDUsersAndGroups.FIELD_ROOM, "B12" );
        data.put( HDUsersAndGroups.FIELD_DEPARTMENT, "Research" );
        // The username "ada" comes from the login settings, not from the user data.
        UserAccount account = UserAccount.createForActiveUser( GUID.generateNew(), UserAccountType.Standard, 0, 0, data,
                                                               List.of( new LoginSettings( "system", "ada", null ) ), Set.of() );
        User user;
        // The conversion runs while the test database is open, and try-with-resources closes it
        // afterwards.
        try( TestDatabase db = TestDatabase.create( "hd_test_us_map" ) ) {
            user = UserModelConverter.convertUserAccount( account, true );
        }
        assertEquals( "ada", user.getData( Field.USERDATA_USERNAME ) );
        // The display name joins first and last name with a space: "Ada" and "Lovelace" give "Ada
        // Lovelace".
        assertEquals( "Ada Lovelace", user.getData( Field.USERDATA_DISPLAYNAME ) );
        assertArrayEquals( new String[] { "ada@example.com", "al@example.com" }, (String[])user.getData( Field.USERDATA_EMAIL ) );
        assertEquals( "B12", user.getData( Field.USERDATA_ROOM ) );
        // The account was created as active, so the deleted flag is expected to be false.
        assertEquals( Boolean.FALSE, user.getData( Field.USERDATA_DELETED ) );

        assertNull( user.getData( Field.USERDATA_DEPARTMENT ) );
    }
}
