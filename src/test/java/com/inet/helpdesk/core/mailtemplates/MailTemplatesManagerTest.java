/*
 * Tests MailTemplatesManager directly against an in-memory configuration whose app data location
 * is a temporary directory. One test saves a footer template twice, dropping the HTML on the
 * second save, then checks the stored state, the file list, the event log sequence, the editor
 * data derived from the stored template and name validation. The other test checks the
 * HTML-to-plain-text conversion.
 */
package com.inet.helpdesk.core.mailtemplates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.mailtemplates.handler.MailTemplatesHelper;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;

class MailTemplatesManagerTest {

    @TempDir
    Path dir;

    @Test
    void versionsChangeOneByOneAndAreLogged() throws Exception {
        // A configuration built with no file keeps its keys in memory; making it current points
        // the manager at the temporary directory.
        Configuration config = new Configuration( null );
        config.put( HDConfigKeys.APPDATA_LOCATION, dir.toString() );
        ConfigurationManager.getInstance().setCurrent( config );
        EventLog<Object> log = EventLog.register( "helpdesktemplate" );
        // The event log is shared, so only entries after this count are compared.
        int logged = log.getEntries().size();

        MailTemplateData data = new MailTemplateData( "footer", "default", "default" );
        data.setHtmlData( "<p>Bye</p>" );
        data.setTextData( "\n\nBye" );
        data.setTextGenerated( true );
        MailTemplatesManager.createOrUpdateTemplate( data );
        // Saving with null HTML removes footer.html, which is logged as MailTemplateDeleted while
        // the text change is logged as MailTemplateChanged; afterwards only footer.txt is listed.
        data.setHtmlData( null );
        data.setTextData( "\n\nBye now" );
        MailTemplatesManager.createOrUpdateTemplate( data );
        MailTemplateData stored = MailTemplatesManager.getTemplate( "footer", "default", "default" );
        assertNull( stored.getHtmlData() );
        assertTrue( stored.isTextGenerated() );
        assertEquals( List.of( "footer.txt" ), MailTemplatesManager.listTemplates( "default", "default" ) );
        assertEquals( List.of( "MailTemplateAdded", "MailTemplateAdded", "MailTemplateDeleted", "MailTemplateChanged" ),
                      log.getEntries().stream().skip( logged ).map( EventLog.Entry::getType ).collect( Collectors.toList() ) );
        // The fourth entry after the count is the change, and its data records the txt format.
        assertTrue( log.getEntries().get( logged + 3 ).getData().contains( "\"Format\":\"txt\"" ) );

        // a sub template has no title and an empty subject line
        stored.setHtmlData( "<p>Bye</p>" );
        String editor = new Json().toJson( MailTemplatesHelper.toEditorData( stored ) );
        // htmlSubject is null because the HTML has no title element, and textSubject is empty
        // because the text begins with a blank line, leaving Bye now as textData.
        assertTrue( editor.contains( "\"htmlSubject\":null,\"htmlData\":\"<p>Bye</p>\",\"textSubject\":\"\",\"textData\":\"Bye now\"" ), editor );
        // A name with a trailing space and an empty name are both rejected.
        assertFalse( MailTemplatesManager.isValidName( "a " ) || MailTemplatesManager.isValidName( "" ) );
    }

    @Test
    void htmlBecomesPlainText() {
        // The head and title are dropped, &amp; is decoded, the double space collapses to one, the
        // paragraph is followed by a blank line, each list item gets a leading dash, and br
        // becomes a line break.
        assertEquals( "A & B\n\n- one\n- two\nline\nnext", MailTemplatesManager.convertToPlainText(
                        "<html><head><title>T</title></head><body><p>A &amp;  B</p>\n<ul><li>one</li><li>two</li></ul>line<br>next</body></html>" ) );
        // A lone less-than sign that opens no tag is kept unchanged.
        assertEquals( "a < b", MailTemplatesManager.convertToPlainText( "a < b" ) );
    }
}
