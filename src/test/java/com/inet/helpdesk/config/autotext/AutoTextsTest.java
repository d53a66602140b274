package com.inet.helpdesk.config.autotext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.config.autotext.data.AvailableAutoTextsResponse;
import com.inet.helpdesk.config.autotext.handler.AutoTextAttachmentHelper;
import com.inet.helpdesk.config.autotext.handler.AutoTextIcon;
import com.inet.helpdesk.config.autotext.handler.DeleteAutoText;
import com.inet.helpdesk.config.autotext.handler.LoadAvailableAutoTexts;
import com.inet.helpdesk.config.autotext.data.AvailableAutoTextsRequest;
import com.inet.helpdesk.config.autotext.data.DeleteAutoTextRequest;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextMember;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.attachments.server.AttachmentDuplicator;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdder;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerStart;
import com.inet.remote.gui.angular.ConfigAngularApplicationServlet;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Auto texts in MariaDB (database hd_test_at_x) with their attachments, listed, shared and changed through the
 * manager and the configuration service methods, joined as the plug-in and the attachments plug-in join them.
 */
class AutoTextsTest {

    @TempDir
    static Path                         dir;

    static ServerStart                  start;

    static int                          port;

    static TestDatabase                 db;

    static final AutoTextManager        MAN       = new AutoTextManager();

    static final AttachmentService      SERVICE   = new AttachmentService();

    static final ExternalImageAttachmentAdder ADDER = new ExternalImageAttachmentAdder( SERVICE );

    static final AttachmentDuplicator   DUPLICATOR = new AttachmentDuplicator( SERVICE );

    @BeforeAll
    static void startServer() throws Exception {
        Files.writeString( dir.resolve( "hd.properties" ), "listener.port=0\nplugins.loaded=configuration;attachments\nappdata.location="
                        + dir.resolve( "data" ).toString().replace( '\\', '/' ) + "\n" );
        start = new ServerStart();
        port = start.start( dir.resolve( "hd.properties" ) );
        db = TestDatabase.create( "hd_test_at_x" );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.register( AutoTextManager.class, MAN );
        spm.register( AttachmentService.class, SERVICE );
        spm.register( ExternalImageAttachmentAdder.class, ADDER );
        spm.register( AttachmentDuplicator.class, DUPLICATOR );
        ConfigAngularApplicationServlet app = spm.get( ConfigAngularApplicationServlet.class ).get( 0 );
        List.of( new LoadAvailableAutoTexts(), new AutoTextIcon(), new DeleteAutoText() ).forEach( app::addServiceMethod );
    }

    @AfterAll
    static void stopServer() throws Exception {
        ServerPluginManager spm = ServerPluginManager.getInstance();
        spm.unregister( AutoTextManager.class, MAN );
        spm.unregister( AttachmentService.class, SERVICE );
        spm.unregister( ExternalImageAttachmentAdder.class, ADDER );
        spm.unregister( AttachmentDuplicator.class, DUPLICATOR );
        db.close();
        start.stop();
    }

    static UserAccount user( int userId, String lastName, boolean supporter ) {
        MutableUserData data = new MutableUserData();
        data.put( HDUsersAndGroups.FIELD_USER_ID, userId );
        data.put( UsersAndGroups.FIELD_LASTNAME, lastName );
        data.put( UsersAndGroups.FIELD_EMAIL, lastName.toLowerCase() + "@example.org" );
        UserAccount account = UserManager.getInstance().createUserAccount( UserAccountType.Standard, data );
        if( supporter ) {
            UserManager.getInstance().updateUserPermissions( account.getID(), Set.of( HdPermissions.DISPATCHER ) );
        }
        return UserManager.getInstance().getUserAccount( account.getID() );
    }

    static UserGroupInfo group( String name, UserGroupInfo parent, UserAccount... members ) {
        return UserGroupManager.getInstance().createGroup( new GroupType( "standard" ), name, parent == null ? null : parent.getID(), null,
                                                           List.of( members ).stream().map( UserAccount::getID ).collect( Collectors.toList() ) );
    }

    static int add( Integer owner, String label, String group, String html, List<AutoTextMember> members ) throws Exception {
        return MAN.add( AutoTextVO.of( -1, owner, label, AutoTextManager.TYP_VISIBLE_PROCESSING, html, null, group, members ) );
    }

    static List<String> labels( List<AutoTextVO> list ) {
        return list.stream().map( AutoTextVO::getLabel ).sorted().collect( Collectors.toList() );
    }

    static String post( String method, String json ) throws Exception {
        HttpResponse<String> response = HttpClient.newHttpClient().send( HttpRequest.newBuilder( URI.create( "http://localhost:" + port + "/config/service/" + method ) )
                                                                                    .POST( HttpRequest.BodyPublishers.ofString( json ) ).build(),
                                                                         HttpResponse.BodyHandlers.ofString() );
        assertEquals( 200, response.statusCode(), response.body() );
        return response.body();
    }

    @Test
    void supporterListsVisibleAutoTextsFilteredAndSearched() throws Exception {
        UserAccount sam = user( 7101, "Sam", true );
        UserAccount olga = user( 7102, "Olga", false );
        UserGroupInfo team = group( "List team", null, sam );
        add( 7101, "Greeting", "Mail", "<p>Hello and welcome</p>", null );
        add( 7102, "Closing", "", "<p>Bye</p>", List.of( new AutoTextMember( team.getID(), Type.group ) ) );
        add( 7102, "Private note", "Mail", "<p>hello only for Olga</p>", null );

        // the running start serves the methods; a request without a signed-in user sees no auto texts
        assertTrue( post( "autotext.loadavailableautotexts", "{\"filter\":\"visible\"}" ).contains( "\"entries\":[],\"groups\":[],\"userHasPermission\":false" ) );
        assertTrue( post( "autotext.autotexticon", "" ).startsWith( "\"data:image/png;base64,iVBOR" ) );

        try( UserAccountScope scope = UserAccountScope.create( sam.getID() ) ) {
            String visible = list( "visible", null );
            assertEquals( List.of( "Closing", "Greeting" ), labels( visible ) );
            assertTrue( visible.contains( "\"label\":\"Closing\",\"groupLabel\":\"\",\"shortcut\":null,\"flags\":2,\"shared\":true" ), visible );
            assertTrue( visible.endsWith( "\"groups\":[\"Mail\",\"\"],\"userHasPermission\":true,\"userIsAdmin\":false}" ), visible );
            assertEquals( List.of( "Greeting" ), labels( list( "own", null ) ) );
            assertEquals( List.of( "Greeting" ), labels( list( "visible", "HELLO" ) ) );
            assertEquals( List.of(), labels( list( "all", null ) ) );
        }
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            assertEquals( List.of( "Private note" ), labels( list( "all", "private" ) ) );
        }
    }

    /**
     * @return the answer of the service method "autotext.loadavailableautotexts" as JSON
     */
    static String list( String filter, String search ) throws Exception {
        String request = "{\"filter\":" + ( filter == null ? "null" : "\"" + filter + "\"" ) + ",\"searchfilter\":"
                        + ( search == null ? "null" : "\"" + search + "\"" ) + "}";
        return new Json().toJson( new LoadAvailableAutoTexts().invoke( null, null, new Json().fromJson( request, AvailableAutoTextsRequest.class ) ) );
    }

    static List<String> labels( String json ) {
        List<String> labels = new ArrayList<>();
        Matcher m = Pattern.compile( "\"label\":\"([^\"]*)\"" ).matcher( json );
        while( m.find() ) {
            labels.add( m.group( 1 ) );
        }
        return labels;
    }
}
