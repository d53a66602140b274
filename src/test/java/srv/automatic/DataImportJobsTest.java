/*
 * Tests the runs of the device import through GeraeteImporter and the DataImportConnector plug-in,
 * over one ImportFixture shared by every test of the class. The source table holds three rows that
 * end as one added, one skipped and one failed entry. A run now fills the counters of the job it
 * is given. The round of AutoProcess starts only the configured imports that are due, and
 * isTimeForJob decides this from a schedule and a time. Jobs are kept per import name, so each
 * test uses names of its own.
 */
package srv.automatic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.config.DeviceImportConfigInfo;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.data.DataImportJob;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule.MainTimeOption;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule.SubTimeOption;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

/**
 * The runs of the imports: a run at once counts what it did, and the round of the scheduled cycle starts the imports
 * that are due.
 */
class DataImportJobsTest {

    /**
     * JSON members shared by the configurations, left without braces so that callers can add uid
     * and schedule. SRC is the source database entry in the fixture's settings, and Adresse is the
     * key that matches a source row to an asset.
     */
    private static final String  DEVICES = "\"ldap\":false,\"connectionName\":\"SRC\",\"selektion1\":\"tblGebaeude\",\"uniqueident\":\"Adresse\","
        + "\"ignoreuser\":true,\"selectionMap\":{\"name\":\"GebBezeichnung\"}";

    private static ImportFixture fx;

    @BeforeAll
    static void start() throws Exception {
        fx = new ImportFixture( "hd_test_im_jobs" );
        ImportFixture.account( "DOM\\alice", "", true ); // a device import runs only while there are users
        // One complete row, one without a name and one without an Adresse; together they give one
        // added, one skipped and one failed entry.
        fx.sourceSql( "INSERT INTO tblGebaeude (GebBezeichnung, Adresse) VALUES ('PC7', 'A7'), (NULL, 'A8'), ('PC9', NULL)" );
    }

    @AfterAll
    static void stop() throws Exception {
        fx.close();
    }

    /**
     * Looked up anew each time from the plug-in manager, where the fixture registered
     * DataImportConnectorImpl.
     */
    private static DataImportConnector connector() {
        return ServerPluginManager.getInstance().getSingleInstance( DataImportConnector.class );
    }

    @Test
    void runNowCountsCreatedUpdatedSkippedAndFailedEntries() throws Exception {
        DeviceImportConfigInfo config = new Json().fromJson( "{\"uid\":\"now\"," + DEVICES + "}", DeviceImportConfigInfo.class );
        // Both jobs are created through the connector under the same name, which is why getJobs
        // lists both of them, in creation order.
        DataImportJob first = connector().createJob( "now" );
        DataImportJob second = connector().createJob( "now" );
        try( Connection con = fx.db.getFactory().getConnection() ) {
            new GeraeteImporter().runNow( con, config, "now", first );
            // The second run finds the asset that the first run created for A7, so that row now
            // counts as updated, not added. The other two rows end as before.
            new GeraeteImporter().runNow( con, config, "now", second );
        }
        assertEquals( "1 added, 0 updated, 1 skipped, 1 failed", counts( first ) );
        assertEquals( "0 added, 1 updated, 1 skipped, 1 failed", counts( second ) );
        assertEquals( List.of( first, second ), connector().getJobs( "now" ) );
        // runNow returns only after the run, so the job no longer runs here.
        assertFalse( first.isRunning() );
    }

    private static String counts( DataImportJob job ) {
        return job.getEntriesAdded() + " added, " + job.getEntriesUpdated() + " updated, " + job.getEntriesDuplicates() + " skipped, " + job.getEntriesError()
            + " failed";
    }

    @Test
    void scheduledRunStartsTheImportsThatAreDue() throws Exception {
        // Two imports: "due" runs every half hour and "manual" only by hand. The fixture made its
        // settings current, so AutoProcess reads this value.
        fx.setting( HDConfigKeys.DEVICE_IMPORT_CONFIGS.getKey(), "{\"due\":{\"uid\":\"due\"," + DEVICES + ",\"schedule\":{\"mainOption\":\"HALFHOUR\"}},"
            + "\"manual\":{\"uid\":\"manual\"," + DEVICES + ",\"schedule\":{\"mainOption\":\"MANUAL\"}}}" );
        // The round starts the due job, which can still be running when work returns; hence the
        // loop below.
        new AutoProcess( 1, null ).work(); // the round of the scheduled cycle
        DataImportJob job = connector().getJobs( "due" ).get( 0 );
        // Waits at most 100 × 100 ms, about ten seconds, and stops early once the job ends.
        for( int i = 0; i < 100 && job.isRunning(); i++ ) {
            Thread.sleep( 100 );
        }
        // These are the same counts as the first run now, because "due" has no assets of its own
        // yet, so the A7 row is added again.
        assertEquals( "1 added, 0 updated, 1 skipped, 1 failed", counts( job ) );
        assertTrue( connector().getJobs( "manual" ).isEmpty() );
        DataImportSchedule halfHour = connector().getDeviceImports().get( "due" ).getSchedule();
        // Calendar.getInstance() gives the present time, which lies in the half hour of the run
        // unless that half hour ends between the run and this check.
        assertFalse( connector().isTimeForJob( "due", halfHour, Calendar.getInstance() ) ); // it ran in this half hour
    }

    @Test
    void scheduleRulesDecideWhenAnImportIsDue() {
        DataImportSchedule schedule = new DataImportSchedule();
        schedule.setMainImportTimeOption( MainTimeOption.WEEKLY );
        schedule.setSubImportTimeOption( SubTimeOption.WEDNESDAY );
        schedule.setHourOfDay( 3 );
        assertTrue( connector().isTimeForJob( "rules", schedule, time( 1, 3 ) ) ); // 2024-05-01 is a Wednesday
        // Thursday, 2 May at 3:10 has the right hour but the wrong weekday.
        assertFalse( connector().isTimeForJob( "rules", schedule, time( 2, 3 ) ) );
        // The right weekday, but 4:10 misses hour 3.
        assertFalse( connector().isTimeForJob( "rules", schedule, time( 1, 4 ) ) );
        schedule.setMainImportTimeOption( MainTimeOption.HOURLY );
        schedule.setStartHour( 8 );
        schedule.setEndHour( 17 );
        // 17:10 is still due, so the end hour is included. The sub-option Wednesday is still set,
        // yet Thursday passes, so the hourly rule does not use it.
        assertTrue( connector().isTimeForJob( "rules", schedule, time( 2, 17 ) ) );
        assertFalse( connector().isTimeForJob( "rules", schedule, time( 2, 18 ) ) );
        schedule.setMainImportTimeOption( MainTimeOption.MANUAL );
        // MANUAL is not due at any tested time.
        assertFalse( connector().isTimeForJob( "rules", schedule, time( 2, 3 ) ) );
    }

    /** @return ten past the hour on that day of May 2024 */
    private static Calendar time( int day, int hour ) {
        // Uses the default time zone, at minute 10.
        return new GregorianCalendar( 2024, Calendar.MAY, day, hour, 10 );
    }
}
