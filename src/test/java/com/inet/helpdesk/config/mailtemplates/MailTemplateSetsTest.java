/*
 * Drives the mail template service methods over HTTP against a server started from a properties
 * file in a temporary directory, then checks the files under the app data location and the
 * helpdesk template event log. Each test writes hd.properties with port 0 and only the
 * configuration plugin listed, starts the server, and stores the returned port for the post
 * helper. It then adds the handlers it needs to the configuration servlet and stops the server in
 * a finally block. The three tests cover, in turn, set, language and template lifecycle with
 * rejected names; editor save, move and listing of missing defaults; and sign-in and permission
 * checks.
 */
package com.inet.helpdesk.config.mailtemplates;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.structure.model.ConfigPage;
import com.inet.helpdesk.config.ConfigServiceCall;
import com.inet.helpdesk.config.mailtemplates.handler.CreateSetHandler;
import com.inet.helpdesk.config.mailtemplates.handler.DeleteLangHandler;
import com.inet.helpdesk.config.mailtemplates.handler.DeleteMailTemplateHandler;
import com.inet.helpdesk.config.mailtemplates.handler.DeleteSetHandler;
import com.inet.helpdesk.config.mailtemplates.handler.LoadMailTemplates;
import com.inet.helpdesk.config.mailtemplates.handler.LoadDefaultMailTemplatesHandler;
import com.inet.helpdesk.config.mailtemplates.handler.LoadMailTemplatesEditor;
import com.inet.helpdesk.config.mailtemplates.handler.MoveMailTemplateHandler;
import com.inet.helpdesk.config.mailtemplates.handler.SaveMailTemplatesEditor;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.http.ClientMessageException;
import com.inet.logging.EventLog;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerStart;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Job 1: a template set, a language and a template go through the configuration service methods of
 * the running start; the files and the event log follow.
 */
class MailTemplateSetsTest {

    @TempDir
    Path dir;

    /**
     * Filled by each test from the value start returns, and read by post and the direct
     * ConfigServiceCall calls to reach the running server.
     */
    private int port;

    @Test
    void setLanguageAndTemplateThroughServiceMethods() throws Exception {
        Path data = dir.resolve( "data" );
        // Backslashes become forward slashes because Properties treats a backslash as an escape
        // character, which would mangle a Windows path.
        Files.writeString( dir.resolve( "hd.properties" ), "listener.port=0\nplugins.loaded=configuration\nappdata.location=" + data.toString().replace( '\\', '/' ) + "\n" );
        ServerStart start = new ServerStart();
        port = start.start( dir.resolve( "hd.properties" ) );
        try {
            ConfigAngularApplicationServlet app = ServerPluginManager.getInstance().get( ConfigAngularApplicationServlet.class ).get( 0 );
            // Each handler is added to the first configuration servlet so that its service method
            // name resolves when posted.
            List.of( new CreateSetHandler(), new LoadMailTemplates(), new LoadMailTemplatesEditor(), new DeleteMailTemplateHandler(), new DeleteLangHandler(),
                     new DeleteSetHandler() ).forEach( app::addServiceMethod );
            EventLog<Object> log = EventLog.register( "helpdesktemplate" );
            // The log is shared across the JVM, so the entry count taken here lets the later
            // assertion skip anything logged before this test.
            int logged = log.getEntries().size();

            post( "mailtemplates.createset", "{'set':'s1'}", 200 );
            Path lang = data.resolve( "mailtemplates/s1/de" );
            MailTemplateData template = new MailTemplateData( "welcome", "s1", "de" );
            template.setHtmlData( "<html>\n   <head>\n       <title>Hi &amp; bye</title>\n   </head>\n   <body>\n<p>Hello</p>\n   </body>\n</html>\n" );
            template.setTextData( "Hi\n\nHello" );
            // The template is saved through the manager rather than a service call; this first
            // save into s1/de also creates the language, which is why a MailTemplateLangAdded
            // entry precedes the two MailTemplateAdded entries asserted below.
            MailTemplatesManager.createOrUpdateTemplate( template );
            assertTrue( Files.exists( lang.resolve( "welcome.html" ) ) && Files.exists( lang.resolve( "welcome.txt" ) ) );

            // The search term WEL matches the name welcome regardless of case, and availableLang
            // lists default before de.
            String list = post( "mailtemplates.loadmailtemplates", "{'set':'s1','lang':'de','searchTerm':'WEL'}", 200 );
            assertTrue( list.contains( "\"name\":\"welcome\"" ) && list.contains( "\"availableLang\":[\"default\",\"de\"]" ), list );
            assertFalse( post( "mailtemplates.loadmailtemplates", "{'set':'s1','lang':'de','searchTerm':'other'}", 200 ).contains( "welcome" ) );
            String editor = post( "mailtemplates.loadmailtemplateseditor", "{'name':'welcome','set':'s1','lang':'de'}", 200 );
            // The editor splits the stored HTML: the title becomes htmlSubject with &amp; decoded
            // to &, the body content becomes htmlData, the first text line becomes textSubject,
            // and the text after the blank line becomes textData.
            assertTrue( editor.contains( "\"htmlSubject\":\"Hi & bye\",\"htmlData\":\"<p>Hello</p>\",\"textSubject\":\"Hi\",\"textData\":\"Hello\"" ), editor );

            post( "mailtemplates.deletemailtemplate", "{'name':'welcome','set':'s1','lang':'de'}", 200 );
            // Deleting one template removes both its .html and .txt files, which accounts for the
            // two MailTemplateDeleted entries.
            assertFalse( Files.exists( lang.resolve( "welcome.html" ) ) || Files.exists( lang.resolve( "welcome.txt" ) ) );
            post( "mailtemplates.deletelang", "{'set':'s1','lang':'de'}", 200 );
            assertFalse( Files.exists( lang ) );
            post( "mailtemplates.deleteset", "{'set':'s1'}", 200 );
            assertFalse( Files.exists( lang.getParent() ) );

            // Eight entries in order: set added, language added, two template additions for the
            // HTML and text files, two deletions, then language and set deleted.
            assertEquals( List.of( "MailTemplateSetAdded", "MailTemplateLangAdded", "MailTemplateAdded", "MailTemplateAdded", "MailTemplateDeleted",
                                   "MailTemplateDeleted", "MailTemplateLangDeleted", "MailTemplateSetDeleted" ),
                          log.getEntries().stream().skip( logged ).map( EventLog.Entry::getType ).collect( Collectors.toList() ) );
            // Entry logged + 2 is the first MailTemplateAdded, and its message names the HTML
            // format.
            assertEquals( "Mail template welcome added (HTML)", log.getEntries().get( logged + 2 ).getMessage() );

            // Resolved under mailtemplates, ../evil would land at data/evil, which the existence
            // check below shows was never created.
            post( "mailtemplates.createset", "{'set':'../evil'}", 400 );
            post( "mailtemplates.loadmailtemplateseditor", "{'name':'a/b','set':'default','lang':'default'}", 400 );
            // A name starting with a dot is refused by the manager itself with a
            // ClientMessageException, before any directory for the default set is written.
            assertThrows( ClientMessageException.class, () -> MailTemplatesManager.createOrUpdateTemplate( new MailTemplateData( ".hidden", "default", "default" ) ) );
            assertFalse( Files.exists( data.resolve( "evil" ) ) || Files.exists( data.resolve( "mailtemplates/default" ) ) );
        } finally {
            start.stop();
        }
    }

    @Test
    void editorSavesATemplateThatIsMovedAndTheMissingDefaultsAreListed() throws Exception {
        Path data = dir.resolve( "data" );
        Files.writeString( dir.resolve( "hd.properties" ), "listener.port=0\nplugins.loaded=configuration\nappdata.location=" + data.toString().replace( '\\', '/' ) + "\n" );
        ServerStart start = new ServerStart();
        port = start.start( dir.resolve( "hd.properties" ) );
        try {
            ServerPluginManager spm = ServerPluginManager.getInstance();
            if( spm.getSingleInstanceByName( MailTemplate.class, DefaultMailTemplates.NEW_TICKET, false ) == null ) {
                DefaultMailTemplates.registerDefaultMailTemplates( spm );
            }
            ConfigAngularApplicationServlet app = spm.get( ConfigAngularApplicationServlet.class ).get( 0 );
            List.of( new CreateSetHandler(), new SaveMailTemplatesEditor(), new MoveMailTemplateHandler(), new LoadDefaultMailTemplatesHandler() ).forEach( app::addServiceMethod );
            post( "mailtemplates.createset", "{'set':'s3'}", 200 );
            String template = "'name':'newticket','set':'s3','lang':'de','htmlData':'<p>X</p>','htmlChanged':true";
            // With htmlChanged true but no htmlSubject the save is refused with 400; the next call
            // adds the subject and succeeds.
            post( "mailtemplates.savemailtemplateseditor", "{" + template + "}", 400 );
            post( "mailtemplates.savemailtemplateseditor", "{" + template + ",'htmlSubject':'Hi'}", 200 );
            // The saved HTML is wrapped in a full document whose title holds the subject.
            assertTrue( Files.readString( data.resolve( "mailtemplates/s3/de/newticket.html" ) ).startsWith( "<html>\n   <head>\n       <title>Hi</title>" ) );

            // With deleteSource true the move leaves newticket only under the en language, as the
            // next assertion checks.
            post( "mailtemplates.movemailtemplate", "{'sourceName':'newticket','sourceSet':'s3','sourceLang':'de','targetName':'newticket','targetSet':'s3','targetLang':'en','deleteSource':true}", 200 );
            assertTrue( Files.exists( data.resolve( "mailtemplates/s3/en/newticket.html" ) ) && !Files.exists( data.resolve( "mailtemplates/s3/de/newticket.html" ) ) );
            // The result lists shipped default templates that s3/en does not yet have, so
            // newticket is absent while other default names remain.
            String defaults = post( "mailtemplates.loaddefaultmailtemplates", "{'set':'s3','lang':'en'}", 200 );
            assertFalse( defaults.contains( "\"name\":\"newticket\"" ), defaults );
            assertTrue( defaults.contains( "\"name\":\"" ), defaults );
        } finally {
            start.stop();
        }
    }

    @Test
    void serviceMethodsNeedASignedInUserWhoMayOpenAConfigurationPage() throws Exception {
        // Here the app data location is the temporary directory itself, so a created set would
        // appear directly at mailtemplates/s4 under it.
        Files.writeString( dir.resolve( "hd.properties" ), "listener.port=0\nplugins.loaded=configuration\nappdata.location=" + dir.toString().replace( '\\', '/' ) + "\n" );
        ServerStart start = new ServerStart();
        port = start.start( dir.resolve( "hd.properties" ) );
        try {
            ServerPluginManager.getInstance().get( ConfigAngularApplicationServlet.class ).get( 0 ).addServiceMethod( new CreateSetHandler() );
            // A null user sends no credentials, which yields 401 with a WWW-Authenticate
            // challenge.
            HttpResponse<String> anonymous = ConfigServiceCall.post( port, null, "mailtemplates.createset", "{\"set\":\"s4\"}" );
            assertEquals( 401, anonymous.statusCode() );
            assertTrue( anonymous.headers().firstValue( "WWW-Authenticate" ).isPresent() );
            // A user without permission for any configuration page gets 403, and no set directory
            // is written.
            assertEquals( 403, ConfigServiceCall.post( port, "templateuser", "mailtemplates.createset", "{\"set\":\"s4\"}" ).statusCode() );
            assertFalse( Files.exists( dir.resolve( "mailtemplates/s4" ) ) );
            // a supporter may open the mail template page, so its methods run for him
            ServerPluginManager.getInstance().register( ConfigPage.class, HelpdeskServerPlugin.CONFIG_PAGE_MAILTEMPLATE );
            UserAccount supporter = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData(), new LoginSettings( "system", "supporter", null ) );
            // The new supporter account receives only the DISPATCHER permission, which is enough
            // once the mail template page is registered.
            UserManager.getInstance().updateUserPermissions( supporter.getID(), Set.of( HdPermissions.DISPATCHER ) );
            assertEquals( 200, ConfigServiceCall.post( port, "supporter", "mailtemplates.createset", "{\"set\":\"s4\"}" ).statusCode() );
        } finally {
            // Unregistering in finally keeps the page registration from carrying over to later
            // tests that share the plugin manager singleton.
            ServerPluginManager.getInstance().unregister( ConfigPage.class, HelpdeskServerPlugin.CONFIG_PAGE_MAILTEMPLATE );
            start.stop();
        }
    }

    /**
     * Replaces single quotes with double quotes so the JSON can be written inline, posts as the
     * administrator, and asserts the status with the body as the failure message before returning
     * the body.
     */
    private String post( String method, String json, int status ) throws Exception {
        HttpResponse<String> response = ConfigServiceCall.post( port, ConfigServiceCall.ADMIN, method, json.replace( '\'', '"' ) );
        assertEquals( status, response.statusCode(), response.body() );
        return response.body();
    }
}
