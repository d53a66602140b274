/*
 * The tests make an empty configuration current, create a fresh test database, reload the category
 * manager from it and add categories through that manager. They then drive the ticket values
 * provider through addPropertiesTo, validate and save, each time with settings built from a map of
 * changed values. The configuration is process-wide, so the field before keeps the one current
 * when the test instance is made, and restore sets it back after each test. Both tests use the
 * same database name, which TestDatabase drops before creating it and again on close.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupManager;

/**
 * Job 3: the category list shows the paths with the inherited resource and visibility; a new category
 * below a stored one is created by the provider's save, a duplicate path is refused by the dialog.
 */
class CategoryConfigTest {

    /**
     * Read once per test instance, so it holds whatever configuration was current before this test
     * swapped in its own.
     */
    private final Configuration before = ConfigurationManager.getInstance().getCurrent();

    @AfterEach
    void restore() {
        ConfigurationManager.getInstance().setCurrent( before );
    }

    @Test
    void listShowsInheritedValuesAndSaveCreatesANewPath() throws Exception {
        Configuration config = new Configuration( null );
        ConfigurationManager.getInstance().setCurrent( config );
        MutableUserGroupData data = new MutableUserGroupData();
        // The resource group gets the field id 4711, the same value Hardware is created with
        // below, so the list can resolve it to the name "Second Level".
        data.put( HDUsersAndGroups.RES_FIELD_ID, 4711 );
        UserGroupManager.getInstance().createGroup( HDUsersAndGroups.RESOURCE, "Second Level", null, data, List.of() );
        HDConfigStructureProviderTicketValues provider = new HDConfigStructureProviderTicketValues( null );
        try( TestDatabase db = TestDatabase.create( "hd_test_cf_category" ) ) {
            CategoryManager manager = CategoryManager.getInstance();
            manager.reloadFromDatabase();
            int hardware = manager.add( new CategoryVO( -1, "Hardware", 0, 4711, true, false, null ) );
            // Printer passes 0 where Hardware passes 4711 and false where Hardware passes true, so
            // its row must show both values as coming from Hardware.
            int printer = manager.add( new CategoryVO( -1, "Printer", hardware, 0, false, false, null ) );

            Set<ConfigProperty> properties = new LinkedHashSet<>();
            provider.addPropertiesTo( properties, "helpdesk.main.categories.main", false, settings( config, Map.of() ) );
            // The first property's value is the list of rows, one per category, with Hardware at
            // index 0 and Printer at index 1.
            List<Map<String, String>> rows = (List<Map<String, String>>)properties.iterator().next().getValue();
            Map<String, String> printerRow = rows.get( 1 );
            assertEquals( "Hardware\\Printer", printerRow.get( "path" ) );
            assertEquals( "Second Level", new Json().fromJson( printerRow.get( "DisplayResID" ), LocalizedKey.class ).getDisplayName() );
            // ResID holds Printer's own setting, shown as the inherited marker, while DisplayResID
            // above holds the name that actually applies.
            assertEquals( "(inherited from the parent category)", new Json().fromJson( printerRow.get( "ResID" ), LocalizedKey.class ).getDisplayName() );
            // Printer's own visibility is false, but it inherits, so the displayed value is
            // Hardware's true.
            assertEquals( List.of( "false", "true", "true" ), List.of( printerRow.get( "UserInVis" ), printerRow.get( "DisplayUserInVis" ), printerRow.get( "InheritUserInVis" ) ) );

            ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
            // The new name differs from the stored Printer only in case and is still refused, so
            // the duplicate check ignores case; allcats is taken from the first row.
            provider.validate( "category.new", messages, new ArrayList<ConfigConditionAction>(),
                               settings( config, Map.of( "Betreff", "printer", "ParentID", String.valueOf( hardware ), "allcats", rows.get( 0 ).get( "allcats" ) ) ) );
            // Only the name field gets a message, not the parent.
            assertEquals( List.of( "Betreff" ), messages.stream().map( ConfigValidationMsg::getKey ).collect( Collectors.toList() ) );

            List<Map<String, String>> changed = new ArrayList<>( rows );
            // The new row has id -1 and gives its parent as a JSON key object with Printer's id,
            // so Laser goes one level below Printer.
            changed.add( new HashMap<>( Map.of( "id", "-1", "Betreff", "Laser", "ParentID", "{\"key\":\"" + printer + "\"}", "ResID", "0", "UserInVis", "false" ) ) );
            provider.save( "Categories", null, settings( config, Map.of( "Categories", new Json().toJson( changed ) ) ) );

            // The new category's id is not returned by save, so it is found by its full path.
            Integer laser = manager.getAllPathNames( true ).entrySet().stream().filter( e -> e.getValue().equals( "Hardware\\Printer\\Laser" ) )
                                   .map( Map.Entry::getKey ).findFirst().orElse( null );
            assertNotNull( laser );
            // Hardware, Printer and Laser: saving the unchanged rows along with the new one
            // neither removed nor duplicated anything.
            assertEquals( 3, manager.getAll( true ).size() );
        }
    }

    @Test
    void saveRefusesAChildWhoseStoredParentIsRemoved() throws Exception {
        Configuration config = new Configuration( null );
        ConfigurationManager.getInstance().setCurrent( config );
        HDConfigStructureProviderTicketValues provider = new HDConfigStructureProviderTicketValues( null );
        try( TestDatabase db = TestDatabase.create( "hd_test_cf_category" ) ) {
            CategoryManager manager = CategoryManager.getInstance();
            manager.reloadFromDatabase();
            int hardware = manager.add( new CategoryVO( -1, "Hardware", 0, 0, false, false, null ) );
            int printer = manager.add( new CategoryVO( -1, "Printer", hardware, 0, false, false, null ) );
            // The list keeps Printer but leaves out its parent Hardware, so saving it would remove
            // a category that a kept child still points to.
            List<Map<String, String>> rows = List.of( Map.of( "id", "" + printer, "Betreff", "Printer", "ParentID", "" + hardware, "ResID", "0", "UserInVis", "false" ) );
            assertThrows( ClientMessageException.class, () -> provider.save( "Categories", null, settings( config, Map.of( "Categories", new Json().toJson( rows ) ) ) ) );
            // The refused save must not have deleted Hardware along the way.
            assertFalse( manager.get( hardware ).isDeleted() );
        }
    }

    private static ConfigStructureSettings settings( Configuration config, Map<String, String> changed ) {
        // The English locale makes the display names compared above come out in English.
        return new ConfigStructureSettings( config, changed, Locale.ENGLISH );
    }
}
