/*
 * Tests three behaviours of resource groups in the user manager.
 * UnchangeableParentFieldValueModifier disables the parent field while only one resource exists.
 * OtherResourcesGroupFieldDefinition pages its options for a resource's replacement without losing
 * entries at page boundaries. ResHourRangeGroupFieldDefinition collects the hours of two days into
 * a single update. Cleanup runs both before and after each test, so every test starts without
 * resource groups; the checks that depend on counts rely on this.
 */
package com.inet.helpdesk.usersandgroups;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.time.DayOfWeek;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.usersandgroups.ui.fields.group.OtherResourcesGroupFieldDefinition;
import com.inet.helpdesk.usersandgroups.ui.fields.group.ResHourRangeGroupFieldDefinition;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;
import com.inet.usersandgroups.api.ui.fields.group.ParentIdGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;

/**
 * The field value modifiers of the plug-in change the values the user manager shows; the choice of
 * another resource for the tickets of a deleted one pages through all resources.
 */
class FieldValueModifiersTest {

    /**
     * Parent-id field for resources under the key "resource.parent", using the tree depth taken
     * from the resource group type definition.
     */
    private final FieldDefinition parent = new ParentIdGroupFieldDefinition( "resource.general", "resource.parent", 20, HDUsersAndGroups.RESOURCE,
                                                                             HDUsersAndGroups.GROUPTYPEDEF_RESOURCE.getMaxTreeLevel() );

    private final FieldValueModifier modifier = new UnchangeableParentFieldValueModifier();

    /**
     * Running before each test as well as after also removes resources left behind by other test
     * classes.
     */
    @BeforeEach
    @AfterEach
    void tearDown() {
        DynamicExtensionManager.getInstance().unregister( FieldDefinition.class, parent );
        ServerPluginManager.getInstance().unregister( FieldValueModifier.class, modifier );
        // Deactivated groups are included so that none of them count as an existing resource.
        for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsIncludingDeactivated( HDUsersAndGroups.RESOURCE ) ) {
            UserGroupManager.getInstance().deleteGroup( group.getID() );
        }
    }

    /**
     * Simulates showing a group: the parent value starts empty, each registered modifier is
     * applied in turn, and the modified map is returned.
     */
    @SuppressWarnings( "rawtypes" )
    private static Map<String, FieldValue> showGroup( UserGroupInfo group ) {
        Map<String, FieldValue> values = new HashMap<>();
        values.put( "resource.parent", new FieldValue<>( "" ) );
        ServerPluginManager.getInstance().get( FieldValueModifier.class ).forEach( m -> m.modifyGroupFieldValues( group, values ) );
        return values;
    }

    @Test
    @SuppressWarnings( "rawtypes" )
    void parentOfTheOnlyResourceIsDisabled() {
        DynamicExtensionManager.getInstance().register( FieldDefinition.class, parent );
        ServerPluginManager.getInstance().register( FieldValueModifier.class, modifier );
        // "First" is now the only resource, so it has no possible parent.
        UserGroupInfo first = UserGroupManager.getInstance().createGroup( HDUsersAndGroups.RESOURCE, "First", null, null, List.of() );

        FieldValue value = showGroup( first ).get( "resource.parent" );
        assertFalse( value.isEnabled() );
        // The disabled field holds a SelectOption serialized as JSON, with an empty value and the
        // message as its label.
        SelectOption option = new Json().fromJson( value.getValue(), SelectOption.class );
        assertEquals( "", option.getValue() );
        assertEquals( HDFieldDisplayNameProvider.MSG.getMsg( "unchangeableparent.message" ), option.getLabel() );

        // Once a second resource exists, "First" could take a parent, and the field is enabled
        // again.
        UserGroupManager.getInstance().createGroup( HDUsersAndGroups.RESOURCE, "Second", null, null, List.of() );
        assertTrue( showGroup( first ).get( "resource.parent" ).isEnabled() );

        // A map without the "resource.parent" key is left untouched; the modifier adds no entries.
        Map<String, FieldValue> otherGroup = new HashMap<>();
        modifier.modifyGroupFieldValues( first, otherGroup );
        assertTrue( otherGroup.isEmpty() );
    }

    @Test
    void otherResourcesArePagedWithoutGaps() {
        UserGroupManager manager = UserGroupManager.getInstance();
        // "Deleted" is the resource whose replacement is chosen, and "Below" is its child.
        UserGroupInfo deleted = manager.createGroup( HDUsersAndGroups.RESOURCE, "Deleted", null, null, List.of() );
        UserGroupInfo top = manager.createGroup( HDUsersAndGroups.RESOURCE, "R00", null, null, List.of() );
        manager.createGroup( HDUsersAndGroups.RESOURCE, "Below", deleted.getID(), null, List.of() );
        // Creates R01 to R11, which makes 14 groups: Deleted, R00, Below and these eleven.
        for( int i = 1; i < 12; i++ ) {
            manager.createGroup( HDUsersAndGroups.RESOURCE, String.format( "R%02d", i ), null, null, List.of() );
        }
        OtherResourcesGroupFieldDefinition other = new OtherResourcesGroupFieldDefinition();
        // Two pages of up to 10 options from offset 0 and offset 10, with an empty search text.
        SelectOptionResult first = other.getOptions( deleted, "", 0, 10 );
        SelectOptionResult second = other.getOptions( deleted, "", 10, 10 );
        assertEquals( 14, first.getTotalCount() );
        List<String> labels = new ArrayList<>();
        first.getOptions().forEach( o -> labels.add( ( (SelectOption<?>)o ).getLabel() ) );
        second.getOptions().forEach( o -> labels.add( ( (SelectOption<?>)o ).getLabel() ) );
        // Ten labels plus four labels make 14, matching the total count, so no option was lost or
        // repeated at the boundary.
        assertEquals( 14, labels.size() );
        assertEquals( top.getID().toString(), ( (SelectOption<?>)first.getOptions().get( 2 ) ).getValue() );
        // The second page starts at offset 10 and holds the remaining four options, R08 to R11.
        assertEquals( List.of( "R08", "R09", "R10", "R11" ), labels.subList( 10, 14 ) );
    }

    @Test
    void workingHoursOfTwoDaysAreSavedInOneUpdate() {
        UserGroupManager manager = UserGroupManager.getInstance();
        UserGroupInfo resource = manager.createGroup( HDUsersAndGroups.RESOURCE, "Hours", null, null, List.of() );
        // One update object collects the changes for both days, so they are written by the single
        // apply call below.
        UserGroupUpdateData update = new UserGroupUpdateData();
        for( DayOfWeek day : List.of( DayOfWeek.MONDAY, DayOfWeek.TUESDAY ) ) {
            ResHourRangeGroupFieldDefinition hours = new ResHourRangeGroupFieldDefinition( "resource.hours", day );
            // The text "07:00-11:00" is parsed into the field's value type before it is saved.
            hours.save( resource, update, hours.convertFromString( "07:00-11:00" ) );
        }
        update.apply( manager, resource );
        // Reading the group back from the manager checks the stored values rather than the object
        // still in memory.
        UserGroupInfo saved = manager.getGroup( resource.getID() );
        assertEquals( "07:00-11:00", new ResHourRangeGroupFieldDefinition( "resource.hours", DayOfWeek.MONDAY ).getFieldValue( saved ).getValue() );
        assertEquals( "07:00-11:00", new ResHourRangeGroupFieldDefinition( "resource.hours", DayOfWeek.TUESDAY ).getFieldValue( saved ).getValue() );
    }
}
