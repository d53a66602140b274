/*
 * Checks the edit definitions of three ticket field definitions. updateTicketData parses the
 * client's string map into MutableTicketData, and updateCurrentValue writes a ticket's value into
 * a map for the client. A stub TranslationTextConnector is registered on the ServerPluginManager
 * for the whole class, and the refusal message checked below starts with the name the stub gives
 * for TF_priority.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.http.ClientMessageException;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.FieldValidationException;

/**
 * The edit definitions of the ticket columns turn the values the client sends into ticket data and
 * refuse values the fields refuse.
 */
class FieldEditDefinitionTest {

    /** The names of the fields that users translate in the database. */
    private static final TranslationTextConnector TEXTS = new TranslationTextConnector() {

        // Answers one English text per key: "Priority" for TF_priority and the key itself for any
        // other key.
        @Override
        public Map<String, String> getTranslationTexts( String pluginId, String textKey ) {
            return Map.of( "en", textKey.equals( "TF_priority" ) ? "Priority" : textKey );
        }

        @Override
        public void saveTranslationText( String pluginId, String textKey, String languageKey, String text ) {
            // Throws so that any attempt to store a translation during these tests fails instead
            // of passing unnoticed.
            throw new IllegalStateException( "not written in this test" );
        }
    };

    @BeforeAll
    static void registerTexts() {
        // The stub is registered before the first test and unregistered after the last one, so it
        // does not stay registered for other test classes.
        ServerPluginManager.getInstance().register( TranslationTextConnector.class, TEXTS );
    }

    @AfterAll
    static void unregisterTexts() {
        ServerPluginManager.getInstance().unregister( TranslationTextConnector.class, TEXTS );
    }

    @Test
    void priorityOptionBecomesItsIdAndNegativeIdIsRefused() {
        FieldEditDefinition edit = new TicketFieldDefinitionPriorityId( 0 ).getEditDefinition();
        MutableTicketData data = new MutableTicketData();
        // The client sends a select option as JSON with a value and a label, and only the value
        // "3" is stored, as the number 3.
        edit.updateTicketData( data, Map.of( "priorityid", "{\"value\":\"3\",\"label\":\"High\"}" ) );
        assertEquals( 3, data.get( Tickets.FIELD_PRIORITY_ID ) );

        // An empty string leaves the earlier value 3 in place instead of clearing it.
        edit.updateTicketData( data, Map.of( "priorityid", "" ) );
        assertEquals( 3, data.get( Tickets.FIELD_PRIORITY_ID ) );

        // A negative id is refused with FieldValidationException, and the stored 3 stays
        // unchanged.
        FieldValidationException refused = assertThrows( FieldValidationException.class,
                                                         () -> edit.updateTicketData( data, Map.of( "priorityid", "{\"value\":\"-1\"}" ) ) );
        assertTrue( refused.getMessage().startsWith( "Priority: " ), refused.getMessage() );
        assertEquals( 3, data.get( Tickets.FIELD_PRIORITY_ID ) );
    }

    @Test
    void targetTimeIsReadAsHoursAndMinutes() {
        FieldEditDefinition edit = new TicketFieldDefinitionTargetTime( 0 ).getEditDefinition();
        MutableTicketData data = new MutableTicketData();
        // "02:05" is read as hours:minutes, so 2 × 60 + 5 = 125 minutes are stored.
        edit.updateTicketData( data, Map.of( "targettime", "02:05" ) );
        assertEquals( 125, data.get( Tickets.FIELD_TARGET_TIME ) );
        // Unlike the priority, an empty target time clears the field: the key stays in the data
        // with a null value.
        edit.updateTicketData( data, Map.of( "targettime", "" ) );
        assertNull( data.get( Tickets.FIELD_TARGET_TIME ) );
        assertTrue( data.containsKey( Tickets.FIELD_TARGET_TIME ) );

        // A bare "0" without a colon and the three-part "1:2:3" are both refused, and the null
        // from the step before is still there afterwards, so a refused value writes nothing.
        assertThrows( ClientMessageException.class, () -> edit.updateTicketData( data, Map.of( "targettime", "0" ) ) );
        assertThrows( ClientMessageException.class, () -> edit.updateTicketData( data, Map.of( "targettime", "1:2:3" ) ) );
        assertFalse( data.hasValue( Tickets.FIELD_TARGET_TIME ) );
    }

    @Test
    void missingIdentifierIsOfferedEmpty() {
        Map<String, String> values = new HashMap<>();
        // A ticket built from empty attributes and data has no identifier, and the edit definition
        // still puts the key into the map, with "" instead of null or a missing entry.
        new TicketFieldDefinitionIdentifier( 0 ).getEditDefinition()
                        .updateCurrentValue( TicketVOSingle.create( 1, new MutableTicketAttributes(), new MutableTicketData() ), null, values );
        assertEquals( "", values.get( Tickets.FIELD_IDENTIFIER.getKey() ) );
    }
}
