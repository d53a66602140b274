/*
 * Runs the validation of three changed ticket defaults against a test database. Font size 100 and
 * a non-numeric close time must be refused, while the plaintext flag passes. It then saves the
 * font size and the plaintext flag through the provider and reads tblOptionen directly to see the
 * stored values. Finally it checks that the font size also reached the configuration key.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.TestDatabase;

/**
 * The ticket settings are refused out of range and saved into the configuration and tblOptionen,
 * from which the start reads them again.
 */
class TicketSettingsProviderTest {

    /**
     * Captured per test instance and put back by restore after the test.
     */
    private final Configuration before = ConfigurationManager.getInstance().getCurrent();

    @AfterEach
    void restore() {
        ConfigurationManager.getInstance().setCurrent( before );
    }

    @Test
    void settingsAreCheckedAndKeptInTblOptionen() throws Exception {
        Configuration config = new Configuration( null );
        ConfigurationManager.getInstance().setCurrent( config );
        try( TestDatabase db = TestDatabase.create( "hd_test_cf_settings" ) ) {
            HDConfigStructureProviderTicketSettings provider = new HDConfigStructureProviderTicketSettings( db.getFactory() );
            Map<String, String> changed = Map.of( "ticket.default.fontsize", "100", "ticket.default.emailsendclosetime", "x", "ticket.default.plaintextreastep", "true" );
            ConfigStructureSettings settings = new ConfigStructureSettings( config, changed, Locale.ENGLISH );
            ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
            provider.validate( "helpdesk.main.ticketdefaults", messages, new ArrayList<ConfigConditionAction>(), settings );
            // Only the two bad values are reported, in this order; the plaintext flag "true"
            // raises no message.
            assertEquals( List.of( "ticket.default.fontsize", "ticket.default.emailsendclosetime" ),
                          messages.stream().map( ConfigValidationMsg::getKey ).collect( Collectors.toList() ) );

            try( Connection con = db.getFactory().getConnection(); Statement st = con.createStatement() ) {
                // Puts the column at a known starting value, so the 3 read back after saving the
                // flag shows that the save changed it from 2.
                st.execute( "UPDATE tblOptionen SET UsePlaintext = 2" );
                // Each save passes its key and value directly; the settings are the same ones used
                // for validation.
                provider.save( "ticket.default.fontsize", "12", settings );
                provider.save( "ticket.default.plaintextreastep", "true", settings );
                try( ResultSet rs = st.executeQuery( "SELECT FontSize, UsePlaintext FROM tblOptionen" ) ) {
                    // tblOptionen is read as a single row; only the first row is checked.
                    rs.next();
                    assertEquals( List.of( 12, 3 ), List.of( rs.getInt( 1 ), rs.getInt( 2 ) ) );
                }
            }
            // getCurrent reads the configuration made current at the start of the test, so the
            // save also wrote the font size there.
            assertEquals( Integer.valueOf( 12 ), HDConfigKeys.DEFAULT_TICKET_FONT_SIZE.getCurrent() );
        }
    }
}
