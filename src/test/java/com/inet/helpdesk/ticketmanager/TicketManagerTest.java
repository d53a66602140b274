package com.inet.helpdesk.ticketmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The jobs of the ticket manager, through {@link TicketManager} as the plug-in registers it, against MariaDB.
 */
class TicketManagerTest
{
    private static final String         DB = "hd_test_tm_manager";

    private static TicketManagerFixture fixture;

    @BeforeAll
    static void setUp() throws Exception
    {
        fixture = new TicketManagerFixture( DB );
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        fixture.close();
    }

    private static int count( String sql ) throws Exception
    {
        try( Connection con = fixture.db.getFactory().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql ) )
        {
            rs.next();
            return rs.getInt( 1 );
        }
    }

    private static TicketVO createAsEnduser( String subject, String text )
    {
        MutableTicketData data = new MutableTicketData();
        data.put( Tickets.FIELD_SUBJECT, subject );
        data.put( Tickets.FIELD_CUSTOM_1, "room 12" );
        data.put( Tickets.FIELD_CATEGORY_ID, Integer.valueOf( 3 ) );
        try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
        {
            return TicketManager.getManipulator().createTicket( ReaStepTextVO.of( text, false ), data, null, null );
        }
    }

    @Test
    void createdTicketIsStoredAndReadBackWithItsFirstStep() throws Exception
    {
        TicketVO ticket = createAsEnduser( "Printer broken", "The printer on floor 2 does not print." );

        assertEquals( 1, count( "SELECT COUNT(*) FROM tblAuftraege WHERE AufID = " + ticket.getID() + " AND DerBetreff = 'Printer broken'" ) );
        assertEquals( 1, count( "SELECT COUNT(*) FROM tblBuendel WHERE BunID = " + ticket.getID() + " AND BunFeld1 = 'room 12'" ) );
        assertEquals( 1, count( "SELECT COUNT(*) FROM tblRealisierung WHERE OrgBunID = " + ticket.getID() + " AND AktID = 4" ) );

        TicketVO read = TicketManager.getReaderForSystem().getTicket( ticket.getID() );
        assertEquals( "Printer broken", read.getSubject() );
        assertEquals( "room 12", read.getCustom1() );
        assertEquals( fixture.enduser.getID(), read.getOwnerID() );
        assertEquals( 1, read.getPriorityID() );
        assertTrue( read.isInquiry() );
        List<ReaStepVO> steps = TicketManager.getReaderForSystem().getReaStepsForTicket( ticket.getID() );
        assertEquals( 1, steps.size() );
        assertEquals( read.getInitialReaStepID(), steps.get( 0 ).getID() );
        assertEquals( "The printer on floor 2 does not print.", TicketManager.getReaderForSystem().getReaStepText( steps.get( 0 ).getID() ).getText() );
    }

    @Test
    void missingMandatoryFieldIsRefused() throws Exception
    {
        // the category is required from end users
        TestDatabase.execute( "INSERT INTO " + DB + ".tblSettings ( SetID, Selektion, Pflichtfeld ) VALUES ( 15, 1, 0 )" );
        MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
        try
        {
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, "No category" );
            int before = count( "SELECT COUNT(*) FROM tblAuftraege" );
            try( UserAccountScope scope = UserAccountScope.create( fixture.enduser.getID() ) )
            {
                IllegalArgumentException ex = assertThrows( IllegalArgumentException.class,
                                                            () -> TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "text", false ), data, null, null ) );
                assertEquals( Tickets.MSG.getMsg( "error.missingFieldValue", Tickets.FIELD_CATEGORY_ID.getLabel( java.util.Locale.ENGLISH ) ), ex.getMessage() );
            }
            assertEquals( before, count( "SELECT COUNT(*) FROM tblAuftraege" ) );
            // with the category the ticket is created
            assertNotNull( createAsEnduser( "With category", "text" ) );
        }
        finally
        {
            TestDatabase.execute( "DELETE FROM " + DB + ".tblSettings" );
            MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
        }
    }
}
