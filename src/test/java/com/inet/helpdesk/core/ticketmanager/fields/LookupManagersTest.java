/*
 * Runs the singleton lookup managers for priorities, actions, categories and ITIL entries against
 * a test database that is created once for the class. The setup replaces the action table with two
 * known rows and then makes each manager reload, so that their cached rows come from this
 * database. All tests share the database and the managers, so a test that adds rows for its own
 * check removes them again.
 */
package com.inet.helpdesk.core.ticketmanager.fields;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.field.SelectOption;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCategoryId;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.ui.Type;

/**
 * The lookup managers read, add, update and remove their rows in MariaDB.
 */
class LookupManagersTest {

    private static TestDatabase db;

    @BeforeAll
    static void createDatabase() throws SQLException {
        // Creates the database through the test helper, and count() reads from its connection
        // factory.
        db = TestDatabase.create( "hd_test_model_lookup" );
        try( Connection con = db.getFactory().getConnection(); Statement st = con.createStatement() ) {
            // The action table is emptied and refilled with exactly two rows, ids -29 and 2, so
            // the priority test can expect getAll(true) to hold two actions and action -29 to have
            // status -100.
            st.execute( "DELETE FROM tblAktionen" );
            st.execute( "INSERT INTO tblAktionen VALUES (-29, 'Change field', -100, 1, 0, 0, 0, 0, 4, 1), (2, 'Close', 300, 0, 0, 0, 0, 0, 0, 0)" );
        }
        // The reloads come after the inserts, so the action manager holds the two rows just
        // written.
        PriorityManager.getInstance().reloadFromDatabase();
        ActionManager.getInstance().reloadFromDatabase();
        CategoryManager.getInstance().reloadFromDatabase();
        ItilManager.getInstance().reloadFromDatabase();
    }

    @AfterAll
    static void dropDatabase() throws SQLException {
        db.close();
    }

    @Test
    void prioritiesAreAddedUpdatedAndRemoved() throws SQLException {
        PriorityManager manager = PriorityManager.getInstance();
        PriorityVO low = new PriorityVO( -1, "Low", null, false );
        // add both returns the new id and sets it on the object passed in, replacing the -1.
        int lowId = manager.add( low );
        assertEquals( lowId, low.getId() );
        int oldId = manager.add( new PriorityVO( -1, "Old", null, true ) );
        // Ids are handed out in sequence, so the next add gets lowId + 1.
        assertEquals( lowId + 1, oldId );

        manager.update( new PriorityVO( lowId, "Lowest", "prio_low.gif", false ) );
        assertEquals( "Lowest", manager.get( lowId ).getDisplayValue() );
        // With true, the name map leaves out "Old", which was created with its last argument true,
        // so only "Lowest" appears, while getAll(false) still counts both entries.
        assertEquals( Map.of( lowId, "Lowest" ), manager.getAllAttributeDisplayNames( true ) );
        assertEquals( 2, manager.getAll( false ).size() );
        // Updating an id that was never added throws instead of inserting a row.
        assertThrows( IllegalArgumentException.class, () -> manager.update( new PriorityVO( 99, "None", null, false ) ) );

        // remove returns the removed entry and drops it from the manager, and the table count of 1
        // shows the row is deleted in the database as well.
        assertEquals( "Old", manager.remove( oldId ).getDisplayValue() );
        assertNull( manager.get( oldId ) );
        assertEquals( 1, count( "SELECT COUNT(*) FROM tblPrioritaeten" ) );

        List<ActionVO> actions = ActionManager.getInstance().getAll( true );
        // Adding to the returned list does not change the manager's list: a second getAll still
        // gives the two rows of the setup.
        actions.add( actions.get( 0 ) );
        assertEquals( 2, ActionManager.getInstance().getAll( true ).size() );
        assertEquals( -100, ActionManager.getInstance().get( -29 ).getStatusID() );
    }

    @Test
    void categoriesAreFoundOrCreatedByPath() throws Exception {
        CategoryManager manager = CategoryManager.getInstance();
        // Both levels of the backslash-separated path are created. The second call finds the same
        // id even though case and the blanks around the parts differ, and the table count of 2
        // shows it created nothing new.
        Integer printer = manager.findOrCreateCategory( "Hardware\\Printer", true );
        assertEquals( printer, manager.findOrCreateCategory( " hardware \\ PRINTER " ) );
        assertEquals( "Hardware\\Printer", manager.findCategoryPathOrThrow( printer ) );
        assertEquals( 2, count( "SELECT COUNT(*) FROM tblBetreff" ) );
        // An id with no category throws ServerDataException instead of returning null.
        assertThrows( ServerDataException.class, () -> manager.findCategoryPathOrThrow( 4711 ) );
    }

    @Test
    void endUserIsOfferedVisibleSiblingsButNoChildOfHiddenCategory() throws SQLException {
        CategoryManager manager = CategoryManager.getInstance();
        // Kit and Kit C are created with the fifth argument true, and Toner is a child of Kit. The
        // search for "kit" below offers only Kit B: neither of the two flagged categories appears,
        // nor Toner.
        int kit = manager.add( new CategoryVO( -1, "Kit", null, 0, true, false, null ) );
        List<Integer> ids = List.of( kit, manager.add( new CategoryVO( -1, "Kit B", null, 0, false, false, null ) ),
                                     manager.add( new CategoryVO( -1, "Kit C", null, 0, true, false, null ) ),
                                     manager.add( new CategoryVO( -1, "Toner", kit, 0, false, false, null ) ) );
        try {
            List<SelectOption<String>> options = ((SelectEditDefinition)new TicketFieldDefinitionCategoryId( 0 ).getEditDefinition()).getSelectOptions( null, "kit", 10, 0 ).getOptions();
            assertEquals( List.of( "Kit B" ), options.stream().map( SelectOption::getLabel ).collect( Collectors.toList() ) );
        } finally {
            // The categories are removed in finally, so they do not disturb later tests on the
            // shared database even when the assertion fails.
            for( int id : ids ) {
                manager.remove( id );
            }
        }
    }

    @Test
    void itilRestrictionIsStoredAsJson() throws SQLException {
        GUID user = GUID.generateNew();
        // The restriction lets only a newly generated user use this entry, which is why
        // isUsableByCurrentUser below is false.
        ItilVO incident = new ItilVO( -1, "Incident", null, false, false, true, 2, "info", 0, null, Map.of( Type.user, Set.of( user ) ) );
        int id = ItilManager.getInstance().add( incident );
        // The reload makes get read from the database, so the equality shows that the restriction
        // map is written and read back intact.
        ItilManager.getInstance().reloadFromDatabase();
        ItilVO read = ItilManager.getInstance().get( id );
        assertEquals( incident, read );
        assertEquals( Set.of( user ), read.getRestrictedTo().get( Type.user ) );
        assertFalse( ItilManager.getInstance().isUsableByCurrentUser( id ) );
    }

    /**
     * Runs a query that returns one number, reads the first column of the first row, and closes
     * the connection, statement and result set.
     */
    private static int count( String sql ) throws SQLException {
        try( Connection con = db.getFactory().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql ) ) {
            rs.next();
            return rs.getInt( 1 );
        }
    }
}
