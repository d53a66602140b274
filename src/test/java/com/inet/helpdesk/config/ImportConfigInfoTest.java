/*
 * Checks how stored import settings are converted and read back. User-import settings are stored
 * as JSON under the user-import key and read back through a ConfigValue. Device-import settings
 * are parsed from JSON that holds the older "<>" column list and device type, then serialized and
 * parsed again. Both tests also turn older schedule values into DataImportSchedule objects. The
 * current configuration is replaced during a test and put back after each one.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule.MainTimeOption;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule.SubTimeOption;
import com.inet.lib.json.Json;

class ImportConfigInfoTest {

    /**
     * Captured when the instance is built; JUnit builds one instance per test, so restore
     * reinstates the configuration that was current before each test.
     */
    private final Configuration before = ConfigurationManager.getInstance().getCurrent();

    @AfterEach
    void restore() {
        ConfigurationManager.getInstance().setCurrent( before );
    }

    @Test
    void userImportSettingsRoundTripWithOldScheduleAndFieldList() throws Exception {
        Configuration config = new Configuration( null );
        ConfigurationManager.getInstance().setCurrent( config );
        UserImportConfigInfo info = new UserImportConfigInfo();
        info.setUid( "ldap1" );
        info.setLdap( true );
        // "<>" separates the columns; after the round trip getSelectionColumns must yield exactly
        // uid, sn and givenName.
        info.setSelektionList( "uid<>sn<>givenName" );
        // "4;2" is the older schedule form; the assertions below expect it to become weekly on
        // Wednesday at hour 3.
        info.setSchedule( info.mapOldSchedule( "4;2" ) );
        // The mapping is derived from the selection list; the assertions expect four entries from
        // three columns, with the surname entry at index 2 bound to "sn" and the alternative user
        // name at index 1.
        info.setFieldMapping( FieldMapping.createFieldList( info.getSelektionList() ) );
        UserImportConfigInfoMap map = new UserImportConfigInfoMap();
        map.put( "LDAP users", info );
        config.put( HDConfigKeys.USER_IMPORT_CONFIGS, new Json().toJson( map ) );

        UserImportConfigInfo read = new ConfigValue<UserImportConfigInfoMap>( HDConfigKeys.USER_IMPORT_CONFIGS ).get().get( "LDAP users" );
        assertEquals( "ldap1", read.getUid() );
        assertEquals( List.of( "uid", "sn", "givenName" ), read.getSelectionColumns() );
        DataImportSchedule schedule = read.getSchedule();
        assertEquals( MainTimeOption.WEEKLY, schedule.getMainOption() );
        assertEquals( SubTimeOption.WEDNESDAY, schedule.getSubOption() );
        assertEquals( 3, schedule.getHourOfDay() );
        List<FieldMappingEntry> fields = read.getFieldMapping();
        assertEquals( 4, fields.size() );
        assertEquals( FieldMapping.ALTERNATIVE_USERNAME, fields.get( 1 ).getDefininitionColumn() );
        assertEquals( FieldMapping.SURNAME, fields.get( 2 ).getDefininitionColumn() );
        assertEquals( "sn", fields.get( 2 ).getSelectedColumn() );

        // Two further conversions: "3;14" yields hour 14, and an empty string falls back to a
        // manual schedule.
        assertEquals( 14, info.mapOldSchedule( "3;14" ).getHourOfDay() );
        assertEquals( MainTimeOption.MANUAL, info.mapOldSchedule( "" ).getMainOption() );
    }

    @Test
    void deviceImportSettingsConvertTheOldColumnListAndSchedule() {
        // Thirteen "<>" slots with an empty second slot, plus device type 3; the expected mapping
        // has 17 keys, so fields without a value are present with null.
        String stored = "{\"imports\":{\"selektionlist\":\"cn<><>dept<>x<>y<>z<>w<>v<>u<>t<>s<>r<>desc\",\"gertyp\":3}}";
        DeviceImportConfigInfo info = new Json().fromJson( stored, DeviceImportConfigInfoMap.class ).get( "imports" );
        Map<String, String> mapping = info.getUserSelectedMapping();
        assertEquals( "cn", mapping.get( "name" ) );
        assertNull( mapping.get( "assetnumber" ) );
        assertEquals( "dept", mapping.get( "costcenter" ) );
        assertEquals( "desc", mapping.get( "description" ) );
        assertNull( mapping.get( "custom6" ) );
        assertEquals( 17, mapping.size() );

        // Serializing the converted object and parsing it back checks that the mapping and the
        // device type survive in the newer stored form.
        DeviceImportConfigInfo reread = new Json().fromJson( new Json().toJson( info ), DeviceImportConfigInfo.class );
        assertEquals( mapping, reread.getUserSelectedMapping() );
        assertEquals( 3, reread.getGerTyp() );

        // The static variant takes two numbers and a detail string; here an empty detail still
        // yields Thursday.
        DataImportSchedule weekly = DeviceImportConfigInfo.mapOldSchedule( 2, 3, "" );
        assertEquals( SubTimeOption.THURSDAY, weekly.getSubOption() );
        // The detail string is split at "<>": the first two parts give start hour 8 and end hour
        // 17, despite the "h" suffix and the extra parts.
        DataImportSchedule hourly = DeviceImportConfigInfo.mapOldSchedule( 1, 7, "8<>17h<>12<>x" );
        assertEquals( MainTimeOption.HOURLY, hourly.getMainOption() );
        assertEquals( 8, hourly.getStartHour() );
        assertEquals( 17, hourly.getEndHour() );
    }
}
