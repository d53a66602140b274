/*
 * Registers two combined files under remotegui, a script with its message resources and a style
 * sheet made of two CSS resources, starts the server on a free port and fetches both over HTTP.
 * The files must be registered before the start; they are unregistered in finally so the shared
 * plugin manager holds none of them afterwards. Then the theme service registers its resources,
 * and the test checks that there are two theme resources of remotegui, each containing
 * ".helpdesk-", and unregisters them as well.
 */
package com.inet.helpdesk.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.classloader.I18nMessages;
import com.inet.file.CombinedFileDescription;
import com.inet.file.FileCombiner;
import com.inet.helpdesk.theme.HelpDeskThemeService;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerStart;
import com.inet.shared.plugins.theme.server.ThemeResource;

/**
 * The client files of the plug-in, combined as the plug-in registers them, are served by the start; the theme gets the
 * plug-in's style sheets.
 */
class PluginClientFilesTest {

    @Test
    void clientFilesAreServedAndThemeGetsTheStyleSheets( @TempDir Path dir ) throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // A combined file with no initial URLs; the resources are added one by one, and the
        // content type with charset is what the start sends.
        FileCombiner.CombinedFile script = new FileCombiner.CombinedFile( "application/x-javascript; charset=utf-8", new URL[0] );
        script.add( getClass(), "/com/inet/helpdesk/plugin/helpdeskconfig/helpdeskconfig.js" );
        // Attaches the message resources to the script; the German request below expects the
        // translated title inside it.
        script.addMessages( new I18nMessages( "com.inet.helpdesk.plugin.helpdeskconfig.i18n.LanguageResources", getClass() ) );
        FileCombiner.CombinedFile css = new FileCombiner.CombinedFile( "text/css; charset=utf-8", new URL[0] );
        css.add( getClass(), "/com/inet/helpdesk/theme/css/helpdeskremote.css" );
        css.add( getClass(), "/com/inet/helpdesk/config/mailtemplates/css/mailtemplates.css" );
        List<CombinedFileDescription> files = List.of( new CombinedFileDescription( "remotegui", "configAppExtras.js", script ),
                                                       new CombinedFileDescription( "remotegui", 100, "defaulttheme.css", css ) );
        // Registration must come before the start, which serves the files registered at that
        // point.
        files.forEach( file -> spm.register( CombinedFileDescription.class, file ) );
        // Port 0 lets the start pick a free port, which start returns.
        Files.writeString( dir.resolve( "hd.properties" ), "listener.port=0\n" );
        ServerStart start = new ServerStart();
        try {
            int port = start.start( dir.resolve( "hd.properties" ) );
            // Accept-Language de selects the German messages, which appear as a JSON entry in the
            // served script.
            HttpResponse<String> response = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( "http://localhost:" + port
                            + "/files/remotegui/configAppExtras.js" ) ).header( "Accept-Language", "de" ).build(), HttpResponse.BodyHandlers.ofString( StandardCharsets.UTF_8 ) );
            assertEquals( 200, response.statusCode() );
            assertTrue( response.body().contains( "var HelpDeskConfig" ), response.body() );
            assertTrue( response.body().contains( "\"helpdeskconfig.title\":\"HelpDesk-Server\"" ), response.body() );

            response = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( "http://localhost:" + port + "/files/remotegui/defaulttheme.css" ) ).build(),
                                                        HttpResponse.BodyHandlers.ofString() );
            // The combined style sheet must hold classes from both of the added CSS files.
            assertTrue( response.body().contains( ".helpdesk-config-table" ) && response.body().contains( ".mailtemplates-editform" ), response.body() );
        } finally {
            start.stop();
            files.forEach( file -> spm.unregister( CombinedFileDescription.class, file ) );
        }

        // Runs after the start has stopped and the combined files are gone, so only the theme
        // service's registrations are checked.
        HelpDeskThemeService.registerResources( spm );
        List<ThemeResource> themes = spm.get( ThemeResource.class );
        try {
            // Exactly two theme resources are expected from that registration.
            assertEquals( 2, themes.size() );
            for( ThemeResource theme : themes ) {
                assertEquals( "remotegui", theme.getPluginId() );
                try( InputStream in = theme.getUrl().openStream() ) {
                    assertTrue( new String( in.readAllBytes(), StandardCharsets.UTF_8 ).contains( ".helpdesk-" ) );
                }
            }
        } finally {
            themes.forEach( theme -> spm.unregister( ThemeResource.class, theme ) );
        }
    }
}
