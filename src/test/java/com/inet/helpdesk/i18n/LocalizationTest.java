/*
 * Tests LocalizationImpl's formats and translations, a translation connector on a temporary
 * database, and TicketTextFunctions, which read the current configuration. The second test makes
 * its own configuration current; the configuration captured in before is put back after each test.
 */
package com.inet.helpdesk.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.awt.Font;
import java.text.SimpleDateFormat;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.model.general.Localization;
import com.inet.helpdesk.data.TranslationTextConnectorImpl;

/**
 * Job 8: the format codes and translations of the localization, the texts translated in the
 * database, and the ticket text functions (default font from the settings, inlined HTML).
 */
class LocalizationTest {

    /**
     * JUnit creates one instance per test, so this holds the configuration that was current when
     * each test began.
     */
    private final Configuration before = ConfigurationManager.getInstance().getCurrent();

    @AfterEach
    void restore() {
        ConfigurationManager.getInstance().setCurrent( before );
    }

    @Test
    void formatsAndTranslations() throws Exception {
        Localization german = new LocalizationImpl( Locale.GERMAN );
        // HOURS_AND_MINUTES works on minutes: 125 formats as "2:05", and "-1:30" parses to -90 as
        // a Long.
        assertEquals( "2:05", german.getFormatInstance( Localization.HOURS_AND_MINUTES ).format( 125 ) );
        assertEquals( Long.valueOf( -90 ), german.getFormatInstance( Localization.HOURS_AND_MINUTES ).parseObject( "-1:30" ) );
        assertEquals( "dd.MM.yyyy HH:mm", ( (SimpleDateFormat)german.getFormatInstance( Localization.DATE_TIME_MEDIUM ) ).toPattern() );
        // No currency format is provided, so null comes back.
        assertNull( german.getFormatInstance( Localization.CURRENCY ) );
        // The arguments 7 and "Printer" fill the placeholders of the WFNr text.
        assertEquals( "Workflow 7: Printer", german.getTranslation( "WFNr", new Object[] { 7, "Printer" }, null ) );
        assertEquals( "Room", new LocalizationImpl( Locale.ENGLISH ).getTranslation( "field.room" ) );

        try( TestDatabase db = TestDatabase.create( "hd_test_cf_l10n" ) ) {
            TranslationTextConnectorImpl connector = new TranslationTextConnectorImpl( db.getFactory() );
            connector.saveTranslationText( "helpdesk", "field.x", "de", "Feld" );
            connector.saveTranslationText( "helpdesk", "field.x", "en", "Field" );
            // Saving the same package, key and language again replaces the text, so "Feld X" wins
            // over "Feld".
            connector.saveTranslationText( "helpdesk", "field.x", "de", "Feld X" );
            assertEquals( "Feld X", new LocalizationImpl( Locale.GERMAN, connector ).getTranslation( "helpdesk", "field.x" ) );
            // A key without any text comes back wrapped in dollar signs.
            assertEquals( "$field.y$", new LocalizationImpl( Locale.GERMAN, connector ).getTranslation( "helpdesk", "field.y" ) );
        }
    }

    @Test
    void ticketTextsGetTheDefaultFontAndInlinedStyles() throws Exception {
        Configuration config = new Configuration( null );
        config.put( HDConfigKeys.DEFAULT_TICKET_FONT_NAME, "Dialog" );
        // A size of 0 falls back to 10, as the assertion below shows.
        config.put( HDConfigKeys.DEFAULT_TICKET_FONT_SIZE, "0" );
        ConfigurationManager.getInstance().setCurrent( config );
        Font font = TicketTextFunctions.getDefaultFont();
        assertEquals( "Dialog", font.getName() );
        assertEquals( 10, font.getSize() );

        config.put( HDConfigKeys.DEFAULT_TICKET_FONT_SIZE, "12" );
        // With true the HTML is wrapped in a div with the configured font, the p.note style rule
        // is moved into the paragraph's style attribute, and the empty paragraph gets a br.
        String html = TicketTextFunctions.getInlinedHtml( "<html><head><style>p.note { color: red }</style></head>"
                        + "<body><p class=\"note\">Hi &amp; bye</p><p></p></body></html>", true );
        assertEquals( "<div style=\"font-family:'Dialog'; font-size: 12pt;\"><p class=\"note\" style=\"color:red;\">Hi &amp; bye</p><p><br></p></div>", html );
    }
}
