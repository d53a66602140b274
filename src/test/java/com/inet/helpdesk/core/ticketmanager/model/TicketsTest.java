/*
 * Checks the static registration lists of Tickets and ReaStepVO, and the encoding of ticket ids
 * into and out of mail subjects. The prefix in subjects comes from the TICKET_ID_DEF_LIST setting,
 * and the parsing of plain numbers depends on the thread's client locale, so both are reset after
 * each test.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;

/**
 * The registration lists of the ticket model and the ticket id in mail subjects.
 */
class TicketsTest {

    @AfterEach
    void resetSettings() {
        // Putting null for the setting and clearing the thread locale undoes what the ticket id
        // test sets, so later tests see neither.
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.TICKET_ID_DEF_LIST, null );
        ClientLocale.setThreadLocale( null );
    }

    @Test
    void registrationListsHoldEachFieldOnceAndAreFresh() {
        List<TicketAttribute<?>> attributes = Tickets.getAttributesForRegistration();
        List<TicketField<?>> fields = Tickets.getFieldsForRegistration();
        // These counts are fixed expectations, so adding a ticket attribute or field means
        // changing them here as well.
        assertEquals( 20, attributes.size() );
        assertEquals( 20, fields.size() );
        // FIELD_ADDITIONAL_ACCESS must be the last registered field, and it is not among the
        // fields whose values sit in their own columns.
        assertSame( Tickets.FIELD_ADDITIONAL_ACCESS, fields.get( fields.size() - 1 ) );
        assertFalse( Tickets.getFieldsWithValuesInOwnColumns().contains( Tickets.FIELD_ADDITIONAL_ACCESS ) );
        // Each call builds a new list, so a caller may change the returned list without affecting
        // what the next caller gets.
        assertNotSame( attributes, Tickets.getAttributesForRegistration() );

        Set<String> keys = new HashSet<>();
        // One set collects the keys of both lists, so a key shared by an attribute and a field
        // fails here, not only a duplicate within one list.
        attributes.forEach( a -> assertTrue( keys.add( a.getKey() ), a.getKey() ) );
        fields.forEach( f -> assertTrue( keys.add( f.getKey() ), f.getKey() ) );

        List<TicketFieldDefinition> definitions = Tickets.getFieldDefinitionsForRegistration();
        List<String> definitionKeys = definitions.stream().map( TicketFieldDefinition::getKey ).collect( Collectors.toList() );
        assertEquals( definitionKeys.size(), new HashSet<>( definitionKeys ).size() );
        assertTrue( definitionKeys.containsAll( List.of( "subject", "priorityid", "custom7", "identifier", "ticketid-reference", "ticketowner.email" ) ) );
        // The reference definition of the ticket id is registered with priority 125.
        assertEquals( 125, definitions.get( definitionKeys.indexOf( "ticketid-reference" ) ).getPriority() );

        List<ReaStepField<?>> stepFields = ReaStepVO.getFieldsForRegistration();
        assertEquals( 14, stepFields.size() );
        assertEquals( 14, stepFields.stream().map( ReaStepField::getKey ).distinct().count() );
        assertEquals( 9, ReaStepVO.getAttributesForRegistration().size() );
    }

    @Test
    void ticketIdIsEncodedForMailSubjectsAndDecoded() {
        assertEquals( "12KI", Tickets.encodeTicketId( 12 ) );
        assertEquals( "[TicketID 12KI]", Tickets.getTicketIDForEmailSubject( 12 ) );
        ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.TICKET_ID_DEF_LIST, "[\"Ticket ID_x\"]" );
        // The configured entry "Ticket ID_x" shows up as "Ticket-ID-x", with the blank and the
        // underscore turned into hyphens.
        assertEquals( "[Ticket-ID-x 12KI]", Tickets.getTicketIDForEmailSubject( 12 ) );

        // Round trips cover one- and two-digit edges, larger numbers and Integer.MAX_VALUE, so the
        // suffix has to decode correctly even for the largest int.
        for( int id : new int[] { 1, 9, 10, 99, 4711, 1000000, Integer.MAX_VALUE } ) {
            assertEquals( id, Tickets.decodeTicketID( Tickets.encodeTicketId( id ), true ) );
        }
        // With true, the suffix is matched without regard to case ("12ki"), but a changed suffix
        // ("12KJ") or a missing one ("12") gives -1.
        assertEquals( 12, Tickets.decodeTicketID( "12ki", true ) );
        assertEquals( -1, Tickets.decodeTicketID( "12KJ", true ) );
        assertEquals( -1, Tickets.decodeTicketID( "12", true ) );
        // With false, the suffixed "012KI" gives -1, the plain "12" gives 12, and "99999999999",
        // which is beyond the int range, gives -1.
        assertEquals( -1, Tickets.decodeTicketID( "012KI", false ) );
        assertEquals( 12, Tickets.decodeTicketID( "12", false ) );
        assertEquals( -1, Tickets.decodeTicketID( "99999999999", false ) );
        // Under the English locale a plain number may carry a grouping comma, so "1,234" gives
        // 1234, but trailing letters still give -1.
        ClientLocale.setThreadLocale( Locale.ENGLISH );
        assertEquals( 1234, Tickets.decodeTicketID( "1,234", false ) );
        assertEquals( -1, Tickets.decodeTicketID( "1234x", false ) );
    }
}
