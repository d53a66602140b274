/*
 * Checks that every registered mail template extension has a shipped default in set "default",
 * language "default", and that the template data handler returns the shipped new-ticket content
 * for a request naming set s2 and language en. It then checks that the mail configuration settings
 * round-trip through a properties file. The plugin manager and configuration manager are
 * process-wide singletons, so the test guards registration and swaps in its own configuration
 * before loading settings.
 */
package com.inet.helpdesk.config.mailtemplates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesEditorRequest;
import com.inet.helpdesk.config.mailtemplates.data.MailConfigSettingsData;
import com.inet.helpdesk.config.mailtemplates.handler.LoadMailConfigSettings;
import com.inet.helpdesk.config.mailtemplates.handler.LoadTemplateDataHandler;
import com.inet.helpdesk.config.mailtemplates.handler.SaveMailConfigSettings;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;

/**
 * Job 2: the default templates are registered with their shipped content; the mail settings are
 * loaded and saved.
 */
class DefaultTemplatesAndMailSettingsTest {

    @TempDir
    Path dir;

    @Test
    void defaultTemplatesAndMailSettings() throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // Registration runs only when the new-ticket template is missing, so a JVM where the
        // defaults are already registered does not register them a second time.
        if( spm.getSingleInstanceByName( MailTemplate.class, DefaultMailTemplates.NEW_TICKET, false ) == null ) {
            DefaultMailTemplates.registerDefaultMailTemplates( spm );
        }
        for( MailTemplate template : spm.get( MailTemplate.class ) ) {
            // The extension name is also the failure message, so a missing default names the
            // template that lacks one.
            assertNotNull( DefaultMailTemplates.getDefaultTemplate( template.getExtensionName(), "default", "default" ), template.getExtensionName() );
        }
        LoadMailTemplatesEditorRequest request = new Json().fromJson( "{\"name\":\"newticket\",\"set\":\"s2\",\"lang\":\"en\"}", LoadMailTemplatesEditorRequest.class );
        // The handler is called directly with null for its first two arguments, and the result is
        // serialized to JSON so the test can match the exact field order.
        String loaded = new Json().toJson( new LoadTemplateDataHandler().invoke( null, null, request ) );
        assertTrue( loaded.contains( "\"set\":\"s2\",\"lang\":\"en\",\"description\":\"Confirms to the user that a new ticket was received\",\"subTemplate\":false,"
                        + "\"htmlSubject\":\"Ticket %aufid% received\",\"htmlData\":\"<p>We received" ), loaded );
        assertTrue( loaded.contains( "\"textSubject\":\"Ticket %aufid% received\",\"textData\":\"We received" ), loaded );

        Path file = dir.resolve( "hd.properties" );
        // A configuration over a file that does not exist yet holds no mail keys, so the load that
        // follows returns the defaults asserted next.
        ConfigurationManager.getInstance().setCurrent( new Configuration( file ) );
        String defaults = new Json().toJson( new LoadMailConfigSettings().invoke( null, null, null ) );
        assertEquals( "{\"order\":\"\",\"format\":\"html\",\"toorginator\":\"false\",\"set\":\"default\"}", defaults );
        // The four constructor arguments map to order, format, toorginator and set, as the reload
        // below confirms field by field.
        new SaveMailConfigSettings().invoke( null, null, new MailConfigSettingsData( "header;footer", "txt", "true", "s2" ) );
        Properties stored = new Properties();
        // Reading the file directly shows the save reached disk: format is stored under
        // mail.format and the set under automail.templateset.
        try( Reader in = Files.newBufferedReader( file ) ) {
            stored.load( in );
        }
        assertEquals( "txt", stored.getProperty( "mail.format" ) );
        assertEquals( "s2", stored.getProperty( "automail.templateset" ) );
        // A fresh Configuration over the same file reads the settings back from what the save
        // wrote.
        ConfigurationManager.getInstance().setCurrent( new Configuration( file ) );
        assertEquals( "{\"order\":\"header;footer\",\"format\":\"txt\",\"toorginator\":\"true\",\"set\":\"s2\"}",
                      new Json().toJson( new LoadMailConfigSettings().invoke( null, null, null ) ) );
    }
}
