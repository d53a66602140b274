/*
 * Tests the ticket web API end to end over HTTP. setUp writes a settings file, starts the server
 * on a free port with the web API core and the attachments plug-in, and registers the ticket
 * extensions as the plug-in would. registerAndRemember compares the plug-in manager's extensions
 * before and after those steps, so tearDown can remove exactly the added ones after stopping the
 * server. Requests go through send, which gives each user a system login on first use and signs
 * the request in with Basic authentication. The tests then check the responses against the ticket
 * manager, the attachment service and direct SQL counts.
 */
package com.inet.helpdesk.ticketmanager;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.TicketAccessInformationsProvider;
import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.AccessSearchTag;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.AttachmentsServerPlugin;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.helpdesk.webapi.ticket.HelpDeskTicketSearchHandler;
import com.inet.lib.json.Json;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerStart;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserManager;

import srv.controller.TicketAccessController;

/**
 * The jobs of the ticket web API over HTTP against the start, which loads the attachments plug-in by its class name;
 * the web API extension is registered as the plug-in does, on the ticket manager of {@link TicketManagerFixture}. The
 * requests sign in with the logins of the fixture's users.
 */
class TicketWebAPITest
{
    /**
     * Temporary directory that holds the settings file and serves as the application data
     * location, so stored attachments land there.
     */
    @TempDir
    static Path                          dir;

    private static TicketManagerFixture  fixture;

    private static ServerStart           start;

    private static int                   port;

    /**
     * Configuration current before the server start, set back as current in tearDown.
     */
    private static Configuration         configBefore;

    /**
     * Unregister steps for every extension added during setUp, filled by registerAndRemember.
     */
    private static final List<Runnable>  CLEANUP = new ArrayList<>();

    @BeforeAll
    static void setUp() throws Exception
    {
        fixture = new TicketManagerFixture( "hd_test_wa_api" );
        configBefore = ConfigurationManager.getInstance().getCurrent();
        Path settings = dir.resolve( "hd.properties" );
        // Port 0 lets the system pick a free port, which start returns. Backslashes become slashes
        // because a properties file reads a backslash as an escape.
        Files.writeString( settings, "listener.port=0\nplugins.loaded=webapi.core\nplugins.classes=" + AttachmentsServerPlugin.class.getName() + "\n"
            + HDConfigKeys.APPDATA_LOCATION.getKey() + "=" + dir.toString().replace( '\\', '/' ) + "\n" );
        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The server start is inside the recorded registrations, so the extensions the attachments
        // plug-in adds on start are also taken back.
        registerAndRemember( spm, () -> {
            start = new ServerStart();
            try
            {
                port = start.start( settings );
            }
            catch( Exception e )
            {
                throw new IllegalStateException( e );
            }
            // as the plug-in registers them
            Tickets.getFieldDefinitionsForRegistration().forEach( definition -> spm.register( TicketFieldDefinition.class, definition ) );
            spm.register( TicketAccessInformationsProvider.class, new TicketAccessController() );
            SearchTagTicketTags.getTagsForRegistration().forEach( tag -> spm.register( SearchTagTicketTags.TicketTag.class, tag ) );
            spm.register( PluggableTicketSearchTag.class, new AccessSearchTag( "additionalAccessGroups", Type.group ) );
            spm.register( PluggableTicketSearchTag.class, new AccessSearchTag( "additionalAccessUsers", Type.user ) );
            HelpDeskTicketWebAPIExtension.registerExtension( spm, new HelpDeskTicketSearchHandler() );
            // the index is built from the tables and kept current by the ticket events
            TicketManager.getReader().getSearchEngine();
        } );
    }

    /**
     * Runs the registrations and remembers them to be taken back, since the plug-in manager is shared by all tests.
     */
    @SuppressWarnings( { "unchecked", "rawtypes" } )
    private static void registerAndRemember( ServerPluginManager spm, Runnable registrations )
    {
        // The types whose extensions are compared before and after; an extension added under any
        // other type is not undone.
        Class[] types = { TicketFieldDefinition.class, TicketAccessInformationsProvider.class, com.inet.plugin.webapi.api.WebAPIExtension.class,
                          com.inet.helpdesk.core.ticketmanager.ExtensionArguments.ExtArg.class, AttachmentService.class,
                          com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdder.class,
                          com.inet.helpdesk.plugins.attachments.server.AttachmentDuplicator.class,
                          com.inet.helpdesk.core.data.TicketAttachmentsDuplicatorExtension.class,
                          com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory.class, SearchTagTicketTags.TicketTag.class,
                          PluggableTicketSearchTag.class, TicketEventListener.class };
        // before.get(i) is the snapshot for types[i], so both lists must keep the same order.
        List<List<Object>> before = new ArrayList<>();
        for( Class type : types )
        {
            before.add( spm.get( type ) );
        }
        registrations.run();
        for( int i = 0; i < types.length; i++ )
        {
            Class type = types[i];
            List<Object> old = before.get( i );
            // Only extensions missing from the snapshot are scheduled for removal; extensions
            // already present are left registered.
            spm.get( type ).stream().filter( e -> !old.contains( e ) ).forEach( e -> CLEANUP.add( () -> spm.unregister( type, e ) ) );
        }
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        // The server is stopped first so that no request runs while extensions are being removed;
        // the undo steps then run in the order they were recorded.
        start.stop();
        CLEANUP.forEach( Runnable::run );
        ConfigurationManager.getInstance().setCurrent( configBefore );
        fixture.close();
    }

    private static HttpResponse<String> send( UserAccount as, String method, String path, String contentType, byte[] body ) throws Exception
    {
        // Each user gets the system login wa plus the account GUID, created only the first time
        // that user sends a request.
        String login = "wa" + as.getID();
        if( UserManager.getInstance().findActiveUserAccount( "system", login ) == null )
        {
            UserManager.getInstance().updateLoginSettings( as.getID(), List.of( new LoginSettings( "system", login, null ) ), List.of() );
        }
        HttpRequest.Builder request = HttpRequest.newBuilder( URI.create( "http://127.0.0.1:" + port + "/api/" + path ) )
                                                 .header( "Authorization", "Basic " + Base64.getEncoder().encodeToString( ( login + ":pw" ).getBytes( StandardCharsets.UTF_8 ) ) );
        // With no body no method is set, so the builder keeps its default GET; a POST therefore
        // always needs a body.
        if( body != null )
        {
            request.header( "Content-Type", contentType ).method( method, HttpRequest.BodyPublishers.ofByteArray( body ) );
        }
        return HttpClient.newHttpClient().send( request.build(), HttpResponse.BodyHandlers.ofString() );
    }

    private static HttpResponse<String> get( UserAccount as, String path ) throws Exception
    {
        return send( as, "GET", path, null, null );
    }

    private static HttpResponse<String> post( UserAccount as, String path, String json ) throws Exception
    {
        return send( as, "POST", path, "application/json", json.getBytes( StandardCharsets.UTF_8 ) );
    }

    private static Map<?, ?> json( HttpResponse<String> response )
    {
        // A status other than 200 fails the test with the response body as the message. The JSON
        // is parsed into maps and lists, with numbers as Double, as the assertions below expect.
        assertEquals( 200, response.statusCode(), response.body() );
        return new Json().fromJson( response.body(), Map.class );
    }

    private static String msg( String key, Object... args )
    {
        // Builds the expected localized error text with the same arguments the API uses, so the
        // response body can be compared exactly.
        return HelpDeskTicketWebAPIExtension.LANG.getMsg( key, args );
    }

    private static int count( String sql ) throws Exception
    {
        // Reads the single value of a count query from the first row.
        try( Connection con = fixture.db.getFactory().getConnection(); Statement st = con.createStatement(); ResultSet rs = st.executeQuery( sql ) )
        {
            rs.next();
            return rs.getInt( 1 );
        }
    }

    /** A ticket of the end user with the resource of the supporter, created through the ticket manager. */
    private static TicketVO ticket( String subject )
    {
        // Created by the supporter with the end user as owner, so both users have access while a
        // newly created user has none.
        MutableTicketData data = new MutableTicketData();
        data.put( Tickets.FIELD_SUBJECT, subject );
        data.put( Tickets.FIELD_OWNER_GUID, fixture.enduser.getID() );
        data.put( Tickets.FIELD_RESOURCE_GUID, fixture.resourceGuid() );
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            return TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "Text of " + subject, false ), data, null, null );
        }
    }

    @Test
    void createdTicketHasTheFieldsTheOwnerAndTheAttachment() throws Exception
    {
        // The multipart body carries the JSON part data, whose attachments entry 0 names the file
        // sent in the part attachment0.
        String boundary = "b0undary";
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n"
            + "{\"text\":\"The printer jams.\",\"ownerGUID\":\"" + fixture.enduser.getID() + "\",\"ticketFields\":{\"subject\":\"Printer\"},"
            + "\"attachments\":[{\"name\":\"jam.log\",\"lastModified\":1000}]}\r\n"
            + "--" + boundary + "\r\nContent-Disposition: form-data; name=\"attachment0\"; filename=\"jam.log\"\r\n\r\npaper jam in tray 2\r\n"
            + "--" + boundary + "--\r\n";
        HttpResponse<String> created = send( fixture.supporter, "POST", "ticket/create", "multipart/form-data; boundary=" + boundary,
                                             body.getBytes( StandardCharsets.UTF_8 ) );
        assertEquals( 200, created.statusCode(), created.body() );
        // On success the body is only the new ticket ID.
        int id = Integer.parseInt( created.body() );

        TicketVO ticket = TicketManager.getReaderForSystem().getTicket( id );
        assertEquals( "Printer", ticket.getSubject() );
        assertEquals( fixture.enduser.getID(), ticket.getOwnerID() );
        assertTrue( ticket.hasAttachments() );
        // the file is stored with the first step, not with the dispatch step that follows it
        List<AttachmentRow> rows = new ArrayList<>( ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class )
                                                                    .getFullAttachmentDataFor( AttachmentOwnerType.TicketAttachment, List.of( id ) ).keySet() );
        assertEquals( 1, rows.size() );
        assertEquals( ticket.getInitialReaStepID(), rows.get( 0 ).getStepId() );
        try( InputStream in = ServerPluginManager.getInstance().getSingleInstance( AttachmentService.class ).getContent( rows.get( 0 ) ) )
        {
            assertEquals( "paper jam in tray 2", new String( in.readAllBytes(), StandardCharsets.UTF_8 ) );
        }

        // only a supporter may name the owner
        int before = count( "SELECT COUNT(*) FROM tblAuftraege" );
        HttpResponse<String> refused = post( fixture.enduser, "ticket/create", "{\"text\":\"x\",\"ownerGUID\":\"" + fixture.supporter.getID() + "\"}" );
        assertEquals( 400, refused.statusCode() );
        assertEquals( msg( "webapi.step.apply.ownerGUIDMustNotBeGiven" ), refused.body() );
        assertEquals( before, count( "SELECT COUNT(*) FROM tblAuftraege" ) );
    }

    @Test
    void ticketIsReadWithTheRequestedFieldsAndRefusedWithoutAccess() throws Exception
    {
        TicketVO ticket = ticket( "Monitor flickers" );
        Map<?, ?> all = json( get( fixture.supporter, "ticket/" + ticket.getID() ) );
        assertEquals( ticket.getID(), ( (Number)all.get( "ticketId" ) ).intValue() );
        assertEquals( "Monitor flickers", ( (Map<?, ?>)all.get( "fields" ) ).get( "subject" ) );
        // Attribute values come back as JSON numbers, parsed as Double.
        assertEquals( Double.valueOf( ticket.getStatusID() ), ( (Map<?, ?>)all.get( "attributes" ) ).get( Tickets.ATTRIBUTE_STATUS_ID.getKey() ) );
        assertFalse( all.containsKey( "writeSessionUserGUID" ) );

        // With fields naming one attribute, only that attribute is returned and the fields map is
        // empty.
        Map<?, ?> some = json( get( fixture.enduser, "ticket/" + ticket.getID() + "?fields=" + Tickets.ATTRIBUTE_STATUS_ID.getKey() ) );
        assertEquals( Map.of(), some.get( "fields" ) );
        assertEquals( 1, ( (Map<?, ?>)some.get( "attributes" ) ).size() );

        UserAccount stranger = TicketManagerFixture.createUser( "Stan Stranger" );
        HttpResponse<String> denied = get( stranger, "ticket/" + ticket.getID() );
        assertEquals( 403, denied.statusCode() );
        assertEquals( msg( "webapi.ticket.accessDenied" ), denied.body() );
        // A ticket ID that does not exist gives the same 403 as a ticket without access; only an
        // ID that is not a number gives 400.
        assertEquals( 403, get( fixture.supporter, "ticket/999999" ).statusCode() );
        HttpResponse<String> noId = get( fixture.supporter, "ticket/abc" );
        assertEquals( 400, noId.statusCode() );
        assertEquals( msg( "webapi.ticket.notATicketId", "abc" ), noId.body() );
    }

    @Test
    void ticketOpenedTwiceByOneUserIsRead() throws Exception
    {
        TicketVO ticket = ticket( "Two tabs" );
        // Two read sessions of the same user are opened directly on the access provider.
        TicketAccessInformationsProvider access = ServerPluginManager.getInstance().getSingleInstance( TicketAccessInformationsProvider.class );
        try( UserAccountScope scope = UserAccountScope.create( fixture.supporter.getID() ) )
        {
            access.accessTicketRead( "tab1", ticket.getID() );
            access.accessTicketRead( "tab2", ticket.getID() );
        }
        Map<?, ?> read = json( get( fixture.supporter, "ticket/" + ticket.getID() ) );
        // Both sessions belong to one user, so readSessions has a single entry mapping that user's
        // GUID to his display name.
        assertEquals( Map.of( fixture.supporter.getID().toString(), fixture.supporter.getDisplayName() ), read.get( "readSessions" ) );
        // Both sessions are left again so the ticket holds no open reads afterwards.
        access.leaveTickets( "tab1", ticket.getID() );
        access.leaveTickets( "tab2", ticket.getID() );
    }

    @Test
    void actionsAreThoseTheUserMayApply() throws Exception
    {
        TicketVO ticket = ticket( "Keyboard sticky" );
        // The actions come back as a map from action ID, as a string, to display name.
        Map<?, ?> supporter = json( get( fixture.supporter, "ticket/" + ticket.getID() + "/actions" ) );
        assertEquals( "Close", supporter.get( "2" ) );
        assertEquals( "Note", supporter.get( "3" ) );
        assertNull( supporter.get( "4" ), "a new ticket is no action on a ticket" );
        // the owner may not write internal notes
        assertNull( json( get( fixture.enduser, "ticket/" + ticket.getID() + "/actions" ) ).get( "3" ) );
    }

    @Test
    void applyAddsTheStepAndRefusesAnActionNotPossibleNow() throws Exception
    {
        TicketVO ticket = ticket( "Mouse dead" );
        HttpResponse<String> applied = post( fixture.supporter, "ticket/" + ticket.getID() + "/apply", "{\"actionId\":\"2\",\"text\":\"New mouse.\"}" );
        assertEquals( 200, applied.statusCode(), applied.body() );
        int step = Integer.parseInt( applied.body() );
        // The response body is the ID of the new step, read back through the system reader to
        // check its action, its text and the ticket's new status.
        assertEquals( 2, TicketManager.getReaderForSystem().getReaStep( step ).getActionID() );
        assertEquals( "New mouse.", TicketManager.getReaderForSystem().getReaStepText( step ).getText() );
        assertEquals( 300, TicketManager.getReaderForSystem().getTicket( ticket.getID() ).getStatusID() );

        // After the close, action 2 is no longer offered for the ticket, so the second request is
        // refused as an unknown action.
        HttpResponse<String> again = post( fixture.supporter, "ticket/" + ticket.getID() + "/apply", "{\"actionId\":\"2\"}" );
        assertEquals( 400, again.statusCode() );
        assertEquals( msg( "webapi.step.apply.actionNotFound", "2" ), again.body() );
        assertEquals( 403, post( fixture.supporter, "ticket/999999/apply", "{\"actionId\":\"2\"}" ).statusCode() );
    }

    @Test
    void stepsAreListedAndReadWithTextAndAttachments() throws Exception
    {
        TicketVO ticket = ticket( "Screen broken" );
        int first = ticket.getInitialReaStepID();
        List<?> steps = new Json().fromJson( get( fixture.supporter, "ticket/" + ticket.getID() + "/steps" ).body(), List.class );
        // A new ticket has two steps, and the first listed one is the initial step.
        assertEquals( 2, steps.size(), "the first step and the dispatch" );
        assertEquals( Double.valueOf( first ), ( (Map<?, ?>)steps.get( 0 ) ).get( "id" ) );
        // A since value a minute in the future leaves no step to list.
        assertEquals( "[]", get( fixture.supporter, "ticket/" + ticket.getID() + "/steps?since=" + ( System.currentTimeMillis() + 60000 ) ).body() );

        // Action 1 is applied with one file through a multipart request in the same form used for
        // creating a ticket.
        HttpResponse<String> withFile = send( fixture.supporter, "POST", "ticket/" + ticket.getID() + "/apply", "multipart/form-data; boundary=xx",
                                              ( "--xx\r\nContent-Disposition: form-data; name=\"data\"\r\n\r\n{\"actionId\":\"1\",\"text\":\"Photo attached.\","
                                                + "\"attachments\":[{\"name\":\"screen.jpg\"}]}\r\n--xx\r\nContent-Disposition: form-data; name=\"attachment0\"; "
                                                + "filename=\"screen.jpg\"\r\n\r\nJPEG\r\n--xx--\r\n" ).getBytes( StandardCharsets.UTF_8 ) );
        int step = Integer.parseInt( withFile.body() );
        Map<?, ?> detail = json( get( fixture.supporter, "ticket/" + ticket.getID() + "/steps/" + step ) );
        assertEquals( "Photo attached.", detail.get( "text" ) );
        assertEquals( "Comment", detail.get( "actionDisplayName" ) );
        List<?> files = (List<?>)( (Map<?, ?>)detail.get( "fields" ) ).get( "attachments" );
        assertEquals( 1, files.size() );
        assertEquals( "screen.jpg", ( (Map<?, ?>)files.get( 0 ) ).get( "name" ) );
        // The attachment URL is built from the ticket ID, the step ID and the file name.
        assertEquals( "Attachments/ticket/" + ticket.getID() + "/" + step + "/screen.jpg", ( (Map<?, ?>)files.get( 0 ) ).get( "url" ) );
        assertFalse( ( (Map<?, ?>)json( get( fixture.supporter, "ticket/" + ticket.getID() + "/steps/" + first ) ).get( "fields" ) ).containsKey( "attachments" ) );

        // without the attachments plug-in the step is read without its files
        ServerPluginManager.getInstance().setLoadedPlugins( List.of( "webapi.core" ) );
        try
        {
            assertFalse( ( (Map<?, ?>)json( get( fixture.supporter, "ticket/" + ticket.getID() + "/steps/" + step ) ).get( "fields" ) ).containsKey( "attachments" ) );
        }
        finally
        {
            ServerPluginManager.getInstance().setLoadedPlugins( List.of( "webapi.core", "attachments" ) );
        }

        // Asking for a step through a ticket it does not belong to is refused with 400.
        TicketVO other = ticket( "Other" );
        HttpResponse<String> foreign = get( fixture.supporter, "ticket/" + other.getID() + "/steps/" + step );
        assertEquals( 400, foreign.statusCode() );
        assertEquals( msg( "webapi.ticket.step.idNotForTicket", step, String.valueOf( other.getID() ) ), foreign.body() );
    }

    @Test
    void searchFindsTheTicketsOfTheUserPagedByStartAndLimit() throws Exception
    {
        // A new owner creates the three tickets himself without a resource, so only he can see
        // them.
        UserAccount owner = TicketManagerFixture.createUser( "Olga Owner" );
        List<Integer> ids = new ArrayList<>();
        for( String subject : List.of( "Beamer lamp dead", "Beamer cable lost", "Beamer remote broken" ) )
        {
            MutableTicketData data = new MutableTicketData();
            data.put( Tickets.FIELD_SUBJECT, subject );
            try( UserAccountScope scope = UserAccountScope.create( owner.getID() ) )
            {
                ids.add( TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "text", false ), data, null, null ).getID() );
            }
        }
        // Two pages of limit 2 over three matches: the first reports more results, the second,
        // starting at 2, does not. The second request omits the locale.
        Map<?, ?> first = json( post( owner, "ticket/search", "{\"query\":\"beamer\",\"start\":0,\"limit\":2,\"locale\":\"en\"}" ) );
        Map<?, ?> second = json( post( owner, "ticket/search", "{\"query\":\"beamer\",\"start\":2,\"limit\":2}" ) );
        assertEquals( Boolean.TRUE, first.get( "hasMoreResults" ) );
        assertEquals( Boolean.FALSE, second.get( "hasMoreResults" ) );
        List<Integer> found = new ArrayList<>();
        for( Map<?, ?> page : List.of( first, second ) )
        {
            ( (List<?>)page.get( "ticketIds" ) ).forEach( id -> found.add( Integer.valueOf( ( (Number)id ).intValue() ) ) );
        }
        // The IDs of both pages are sorted and compared with the creation order, which shows that
        // no ticket was repeated or skipped.
        found.sort( null );
        assertEquals( ids, found );
        // the search is limited to the tickets the user may see
        assertEquals( List.of(), json( post( fixture.enduser, "ticket/search", "{\"query\":\"beamer\"}" ) ).get( "ticketIds" ) );
    }
}
