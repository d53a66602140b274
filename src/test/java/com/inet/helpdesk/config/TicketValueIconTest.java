/*
 * Starts a server from a properties file in a temporary directory, then adds the
 * ScaledTicketValueIcon service method and registers an ImagesConnector. It stores a 64-pixel icon
 * for a new priority under type 2, then requests it at 32 pixels through the service call and
 * through ImagesServlet, which runs in a SignedInServer. The ImagesServlet requests cover no user,
 * a signed-in user and an unknown id. Cleanup restores the configuration, unregisters the
 * connector and stops the server.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.net.URL;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.plugin.ServerStart;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.data.ImagesConnectorImpl;
import com.inet.helpdesk.servlets.ImagesServlet;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Job 6: an icon uploaded for a priority comes back scaled from the service method (through the
 * start's route) and from the images servlet; an unknown image gives the transparent fallback, a request without user none.
 */
class TicketValueIconTest {

    /**
     * Holds the properties file and serves as the appdata location for the stored icons.
     */
    @TempDir
    Path dir;

    private final Configuration         before    = ConfigurationManager.getInstance().getCurrent();

    /**
     * Kept in a field so restore unregisters the same instance that the test registered.
     */
    private final ImagesConnector       connector = new ImagesConnectorImpl();

    @AfterEach
    void restore() {
        ConfigurationManager.getInstance().setCurrent( before );
        ServerPluginManager.getInstance().unregister( ImagesConnector.class, connector );
    }

    @Test
    void uploadedPriorityIconIsScaled() throws Exception {
        // listener.port=0 picks a free port; backslashes become slashes because the properties
        // format treats a backslash as an escape.
        Files.writeString( dir.resolve( "hd.properties" ), "listener.port=0\nplugins.loaded=configuration\nappdata.location=" + dir.toString().replace( '\\', '/' ) + "\n" );
        ServerStart start = new ServerStart();
        // start returns the port it listens on, which ConfigServiceCall needs for the service
        // request.
        int port = start.start( dir.resolve( "hd.properties" ) );
        // Added to the first registered configuration servlet, which exists only after the start.
        ServerPluginManager.getInstance().get( ConfigAngularApplicationServlet.class ).get( 0 ).addServiceMethod( new ScaledTicketValueIcon() );
        ServerPluginManager.getInstance().register( ImagesConnector.class, connector );
        try( TestDatabase db = TestDatabase.create( "hd_test_cf_icons" );
             SignedInServer server = new SignedInServer( "/images/*", new ImagesServlet() ) ) {
            PriorityManager priorities = PriorityManager.getInstance();
            priorities.reloadFromDatabase();
            int high = priorities.add( new PriorityVO( -1, "High", null, false ) );
            // The queue holds one JSON icon map with a 64-pixel PNG for type 2 and the new
            // priority; the returned path is "data/2/" plus that id.
            String path = TicketValueIconConfigProperty.storeIcons( new LinkedList<>( List.of( "{\"64\":{\"data\":\"" + ItilConfigTest.png( 64 ) + "\"}}" ) ), 2, high, null );
            assertEquals( "data/2/" + high, path );
            // The priority must carry the path so that the service method and the servlet can find
            // the icon by type and id.
            priorities.update( new PriorityVO( high, "High", path, false ) );

            // Called as admin with size 32; typeId and id select the priority's icon.
            String answer = ConfigServiceCall.post( port, ConfigServiceCall.ADMIN, "getScaledTicketValueIcon",
                                                    "{\"size\":32,\"additionalValues\":{\"typeId\":\"2\",\"id\":\"" + high + "\"}}" ).body();
            ScaledIcon icon = new Json().fromJson( answer, ScaledIcon.class );
            assertTrue( icon.scaled, answer );
            // The 64-pixel upload comes back 32 pixels wide, and the answer reports it as scaled.
            assertEquals( 32, ImageIO.read( new URL( icon.dataUrl ).openStream() ).getWidth() );

            // user is still null, so the request runs without a user and is refused with 401.
            assertEquals( 401, server.get( "/images/data/2/" + high + "?size=32" ).statusCode() );
            // From here on, each request is signed in as this new standard user.
            server.user = UserManager.getInstance().createUserAccount( UserAccountType.Standard, new MutableUserData() );
            assertEquals( 32, image( server.get( "/images/data/2/" + high + "?size=32" ) ).getWidth() );
            // An id with no stored icon returns a 16-pixel image whose centre pixel has alpha 0.
            BufferedImage unknown = image( server.get( "/images/data/2/4711" ) );
            assertEquals( 16, unknown.getWidth() );
            assertEquals( 0, unknown.getRGB( 8, 8 ) >>> 24 );
        } finally {
            start.stop();
        }
    }

    /**
     * Asserts status 200 and a PNG content type before decoding the body.
     */
    private static BufferedImage image( HttpResponse<byte[]> response ) throws Exception {
        assertEquals( 200, response.statusCode() );
        assertEquals( "image/png", response.headers().firstValue( "Content-Type" ).orElse( "" ) );
        return ImageIO.read( new ByteArrayInputStream( response.body() ) );
    }

    /** The answer of the service method as the client reads it. */
    static class ScaledIcon {
        /**
         * Field names match the JSON keys of the answer, so Json fills them directly.
         */
        String  dataUrl;

        boolean scaled;
    }
}
