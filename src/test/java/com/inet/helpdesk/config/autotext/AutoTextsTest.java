/*
 * Shares one server start, one test database and one set of registered services (manager,
 * attachment service, image adder and duplicator) across all tests. These are set up in
 * startServer and removed in stopServer. Tests build users with a HelpDesk user id, and optionally
 * the dispatcher permission, plus groups, then add auto texts directly through MAN or through the
 * handlers. Results are checked through the handlers, the service methods, direct SQL on
 * tblAutoTexts and the event log. Because the database and the manager persist between tests, rows
 * created by one test stay visible to the next.
 */
package com.inet.helpdesk.config.autotext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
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
import com.inet.helpdesk.config.ConfigServiceCall;
import com.inet.helpdesk.config.autotext.data.AvailableAutoTextsRequest;
import com.inet.helpdesk.config.autotext.data.CreateOrEditAutoTextRequest;
import com.inet.helpdesk.config.autotext.data.DeleteAutoTextRequest;
import com.inet.helpdesk.config.autotext.data.SaveAutoTextsRequest;
import com.inet.helpdesk.config.autotext.handler.AutoTextAttachmentHelper;
import com.inet.helpdesk.config.autotext.handler.AutoTextIcon;
import com.inet.helpdesk.config.autotext.handler.CreateOrEditAutoText;
import com.inet.helpdesk.config.autotext.handler.DeleteAutoText;
import com.inet.helpdesk.config.autotext.handler.LoadAvailableAutoTexts;
import com.inet.helpdesk.config.autotext.handler.SaveAutoText;
import com.inet.helpdesk.core.data.TranslationTextConnector;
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
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.json.Json;
import com.inet.logging.EventLog;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerStart;
import com.inet.report.plugins.config.server.ConfigAngularApplicationServlet;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import srv.AutoTextCommand;

/**
 * Auto texts in MariaDB (database hd_test_at_x) with their attachments, listed, shared and changed through the
 * manager and the configuration service methods, joined as the plug-in and the attachments plug-in join them.
 */
class AutoTextsTest {

    /**
     * Static so that the BeforeAll method can write the properties file before any instance
     * exists.
     */
    @TempDir
    static Path                         dir;

    static ServerStart                  start;

    static int                          port;

    static TestDatabase                 db;

    /**
     * One manager instance is registered for the server and also used directly by the tests, so
     * both see the same cache.
     */
    static final AutoTextManager        MAN       = new AutoTextManager();

    static final AttachmentService      SERVICE   = new AttachmentService();

    /**
     * The adder and the duplicator are built on SERVICE, so all three work on the same attachment
     * store.
     */
    static final ExternalImageAttachmentAdder ADDER = new ExternalImageAttachmentAdder( SERVICE );

    static final AttachmentDuplicator   DUPLICATOR = new AttachmentDuplicator( SERVICE );

    @BeforeAll
    static void startServer() throws Exception {
        // Loads the configuration and attachments plug-ins and puts the appdata under a data
        // subdirectory; slashes replace backslashes for the properties format.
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
        // The servlet exists only after the start, so the service methods are added last.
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
        // The database is closed before the server stops.
        db.close();
        start.stop();
    }

    /**
     * Creates a standard account with the HelpDesk user id, the last name and a lower-cased
     * e-mail. Supporters get only the dispatcher permission, and the account is fetched again so
     * the returned object reflects that update.
     */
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

    /**
     * Creates a standard group, under the parent if one is given, with the accounts as members by
     * id.
     */
    static UserGroupInfo group( String name, UserGroupInfo parent, UserAccount... members ) {
        return UserGroupManager.getInstance().createGroup( new GroupType( "standard" ), name, parent == null ? null : parent.getID(), null,
                                                           List.of( members ).stream().map( UserAccount::getID ).collect( Collectors.toList() ) );
    }

    /**
     * Adds a new auto text (id -1) of the visible-processing type without shortcut and returns the
     * id the manager assigns.
     */
    static int add( Integer owner, String label, String group, String html, List<AutoTextMember> members ) throws Exception {
        return MAN.add( AutoTextVO.of( -1, owner, label, AutoTextManager.TYP_VISIBLE_PROCESSING, html, null, group, members ) );
    }

    /**
     * Sorted so assertions do not depend on the manager's order.
     */
    static List<String> labels( List<AutoTextVO> list ) {
        return list.stream().map( AutoTextVO::getLabel ).sorted().collect( Collectors.toList() );
    }

    /**
     * Calls the service method as admin and fails with the body as message unless the status is
     * 200.
     */
    static String post( String method, String json ) throws Exception {
        HttpResponse<String> response = ConfigServiceCall.post( port, ConfigServiceCall.ADMIN, method, json );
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

        // the running start serves the methods; a configuration user without a HelpDesk user id sees no auto texts
        assertTrue( post( "autotext.loadavailableautotexts", "{\"filter\":\"visible\"}" ).contains( "\"entries\":[],\"groups\":[],\"userHasPermission\":true" ) );
        // Called with an empty body, the icon method answers a JSON string holding a PNG data URL.
        assertTrue( post( "autotext.autotexticon", "" ).startsWith( "\"data:image/png;base64,iVBOR" ) );

        // The supporter sees his own text and the one shared with his team, but not the other
        // user's private note. "own" leaves only his text, and the search "HELLO" matches
        // regardless of case. "all" gives nothing to a non-admin.
        try( UserAccountScope scope = UserAccountScope.create( sam.getID() ) ) {
            String visible = list( "visible", null );
            assertEquals( List.of( "Closing", "Greeting" ), labels( visible ) );
            assertTrue( visible.contains( "\"label\":\"Closing\",\"groupLabel\":\"\",\"shortcut\":null,\"flags\":2,\"shared\":true" ), visible );
            assertTrue( visible.endsWith( "\"groups\":[\"Mail\",\"\"],\"userHasPermission\":true,\"userIsAdmin\":false}" ), visible );
            assertEquals( List.of( "Greeting" ), labels( list( "own", null ) ) );
            assertEquals( List.of( "Greeting" ), labels( list( "visible", "HELLO" ) ) );
            assertEquals( List.of(), labels( list( "all", null ) ) );
        }
        // In a privileged scope the "all" filter with search "private" reaches the other user's
        // note.
        try( UserAccountScope scope = UserAccountScope.createPrivileged() ) {
            assertEquals( List.of( "Private note" ), labels( list( "all", "private" ) ) );
        }
    }

    @Test
    void autoTextWithInlineImageIsCreatedEditedDuplicatedAndDeleted() throws Throwable {
        UserAccount eve = user( 7111, "Eve", true );
        EventLog<Object> log = EventLog.register( "helpdesktemplate" );
        // Entries are counted before the test, so only this test's entries are compared at the
        // end.
        int logged = log.getEntries().size();
        try( UserAccountScope scope = UserAccountScope.create( eve.getID() ) ) {
            // The group label has a trailing space; the stored row shows "Mail", so the label is
            // trimmed when the text is added.
            AutoTextVO vo = AutoTextVO.of( -1, 7111, "Signature", AutoTextManager.TYP_SIGNATURE, "<p>Regards\n <img src=\"logo.png\"></p>", "sig", "Mail ", null );
            int id = MAN.add( vo );
            assertEquals( id, vo.getId() );
            // The attachment name carries a Windows path; only "logo.png" ends up in the rewritten
            // image source under the auto text's id.
            AutoTextAttachmentHelper.addAttachmentsToAutotext( id, List.of( image( "C:\\pics\\logo.png" ) ) );
            assertEquals( "<p>Regards\n <img src=\"Attachments/autotext/" + id + "/-1/logo.png\"></p>", MAN.get( id ).getContentText() );
            assertEquals( "Signature|sig|Mail|7111", row( id ) );
            // fileLength 3 comes from the three bytes the image helper provides.
            assertTrue( new Json().toJson( AutoTextAttachmentHelper.getAutoTextAttachments( id ) ).contains( "\"fileName\":\"logo.png\",\"mimeType\":\"image/png\",\"fileLength\":3" ) );

            MAN.update( AutoTextVO.of( id, 7111, "Regards", AutoTextManager.TYP_SIGNATURE, MAN.get( id ).getContentText(), "rg", "Mail", null ) );
            assertEquals( "Regards|rg|Mail|7111", row( id ) );
            // An update with an eleven-character shortcut, type 0 and empty content is refused
            // with ClientMessageException.
            assertThrows( ClientMessageException.class, () -> MAN.update( AutoTextVO.of( id, 7111, "Regards", 0, "", "12345678901", "", null ) ) );

            AutoTextVO original = MAN.get( id );
            int copy = MAN.add( AutoTextVO.of( -1, 7111, "Regards copy", original.getTyp(), original.getContentText(), null, original.getGroupLabel(), null ) );
            // Duplicating the attachments rewrites the image source from the original's id to the
            // copy's id.
            AutoTextAttachmentHelper.addDuplAttachmentsToAutotext( copy, id );
            assertEquals( "<p>Regards\n <img src=\"Attachments/autotext/" + copy + "/-1/logo.png\"></p>", MAN.get( copy ).getContentText() );

            // The deletion removes the manager entry, the table row and the original's
            // attachments; the copy's attachment still holds bytes 1, 2, 3.
            new DeleteAutoText().invoke( null, null, new Json().fromJson( "{\"id\":" + id + "}", DeleteAutoTextRequest.class ) );
            assertNull( MAN.get( id ) );
            assertEquals( "", row( id ) );
            assertEquals( List.of(), SERVICE.getFileNamesFromAttachments( AttachmentOwnerType.AutoTextAttachment, id, -1 ) );
            try( InputStream in = SERVICE.getContent( SERVICE.getFullAttachmentDataFor( AttachmentOwnerType.AutoTextAttachment, List.of( copy ) ).keySet().iterator().next() ) ) {
                assertEquals( "[1, 2, 3]", java.util.Arrays.toString( in.readAllBytes() ) );
            }
            // Deleting the same id again fails because it no longer exists.
            assertThrows( ClientMessageException.class, () -> new DeleteAutoText().invoke( null, null, new Json().fromJson( "{\"id\":" + id + "}", DeleteAutoTextRequest.class ) ) );
        }
        // A user without supporter permission may not delete the copy and gets
        // AccessDeniedException.
        try( UserAccountScope scope = UserAccountScope.create( user( 7112, "Mallory", false ).getID() ) ) {
            int copy = MAN.getAll( true ).stream().filter( v -> v.getLabel().equals( "Regards copy" ) ).findFirst().get().getId();
            assertThrows( AccessDeniedException.class, () -> new DeleteAutoText().invoke( null, null, new Json().fromJson( "{\"id\":" + copy + "}", DeleteAutoTextRequest.class ) ) );
        }
        // Exactly five entries, so the refused update and the refused deletions log nothing; index
        // 1 is the rename from Signature to Regards.
        List<EventLog.Entry> entries = log.getEntries().subList( logged, log.getEntries().size() );
        assertEquals( List.of( "AutoTextAdded", "AutoTextChanged", "AutoTextAdded", "AutoTextChanged", "AutoTextDeleted" ),
                      entries.stream().map( EventLog.Entry::getType ).collect( Collectors.toList() ) );
        assertEquals( "Auto text Signature changed and renamed to Regards", entries.get( 1 ).getMessage() );
    }

    @Test
    void autoTextSharedWithGroupIsSeenByMembersOnly() throws Exception {
        UserAccount member = user( 7122, "Mia", true );
        UserAccount subMember = user( 7123, "Sid", true );
        UserAccount other = user( 7124, "Otto", true );
        UserGroupInfo team = group( "Shared team", null, member );
        group( "Shared sub team", team, subMember );
        int id = add( 7121, "Shared answer", "", "<p>Hi {currentuser.displayname}</p>", List.of( new AutoTextMember( team.getID(), Type.group ) ) );
        // Reloaded so the memberships checked next come from the database, not from the cached
        // value object.
        MAN.reloadFromDatabase();
        assertEquals( List.of( new AutoTextMember( team.getID(), Type.group ) ), MAN.get( id ).getMemberships() );

        // Both the direct member and the member of the sub-group see the text, with the
        // display-name placeholder filled for each of them.
        for( UserAccount user : List.of( member, subMember ) ) {
            try( UserAccountScope scope = UserAccountScope.create( user.getID() ) ) {
                List<AutoTextVO> texts = MAN.getAllAutoTexts();
                assertEquals( List.of( "Shared answer" ), labels( texts ) );
                assertEquals( "<p>Hi " + user.getDisplayName() + "</p>", texts.get( 0 ).getContentText() );
            }
        }
        // A supporter outside both groups sees nothing.
        try( UserAccountScope scope = UserAccountScope.create( other.getID() ) ) {
            assertEquals( List.of(), labels( MAN.getAllAutoTexts() ) );
        }
    }

    @Test
    void editMaskOffersPlaceholdersAndFillsThemForTheCurrentUser() throws Exception {
        // no field names translated in the database (the plug-in registers the connector of tblTranslations)
        TranslationTextConnector texts = new TranslationTextConnector() {
            @Override
            public Map<String, String> getTranslationTexts( String pluginId, String textKey ) {
                return Map.of();
            }

            @Override
            public void saveTranslationText( String pluginId, String textKey, String languageKey, String text ) {
                // Throws so that any write of a translation makes the test fail.
                throw new IllegalStateException( "not written in this test" );
            }
        };
        ServerPluginManager.getInstance().register( TranslationTextConnector.class, texts );
        List<TicketFieldDefinition> definitions = Tickets.getFieldDefinitionsForRegistration();
        // Field definitions are registered so placeholders can be offered, and they are
        // unregistered in finally.
        definitions.forEach( d -> DynamicExtensionManager.getInstance().register( TicketFieldDefinition.class, d ) );
        try( UserAccountScope scope = UserAccountScope.create( user( 7131, "Pat", true ).getID() ) ) {
            Map<String, String> placeholders = MAN.getAllPossiblePlaceholders();
            assertTrue( placeholders.keySet().containsAll( List.of( "subject", "ticketowner.lastname", "currentuser.lastname", "ticketowner.email", "currentuser.email",
                                                                    "currentuser.displayname", "ticketIdString", "reastep", "datetime.date", "datetime.timeshort" ) ),
                        placeholders.toString() );
            assertEquals( "Email", placeholders.get( "currentuser.email" ) );
            String date = DateFormat.getDateInstance( DateFormat.SHORT, ClientLocale.getThreadLocale() ).format( new Date() );
            // Without a ticket, subject and ticketIdString are empty, datetime.dateshort gives
            // today's short date in the thread locale, and the unknown {nope} stays as written.
            assertEquals( "Pat Pat pat@example.org || " + date + " {nope}",
                          MAN.fillPlaceholders( "{currentuser.displayname} {currentuser.lastname} {currentuser.email} |{subject}|{ticketIdString} {datetime.dateshort} {nope}",
                                                null, null ) );
        } finally {
            definitions.forEach( d -> DynamicExtensionManager.getInstance().unregister( TicketFieldDefinition.class, d ) );
            ServerPluginManager.getInstance().unregister( TranslationTextConnector.class, texts );
        }
    }

    @Test
    void autoTextCommandReturnsTheAutoTextsOfAUserAsResultSet() throws Exception {
        // The command needs the HelpDesk user id field registered as a UserField; it is removed in
        // finally.
        ServerPluginManager.getInstance().register( UserField.class, HDUsersAndGroups.FIELD_USER_ID );
        try {
            user( 7151, "Cora", true );
            MAN.add( AutoTextVO.of( -1, 7151, "Command text", AutoTextManager.TYP_VISIBLE_NEW_TICKET, "<p>c</p>", "ct", "Cmd", null ) );
            add( 7152, "Command foreign", "Cmd", "<p>f</p>", null );
            AutoTextCommand command = new AutoTextCommand();
            // Parameter 1 is the owner's user id; only that user's text comes back, not the other
            // user's text.
            command.setInt( 1, 7151 );
            try( ResultSet rs = command.executeQuery() ) {
                assertEquals( "KurzText", rs.getMetaData().getColumnName( 1 ) );
                assertTrue( rs.next() );
                assertEquals( "Command text|<p>c</p>|ct|8|7151|Cmd",
                              rs.getString( 1 ) + "|" + rs.getString( 2 ) + "|" + rs.getString( 3 ) + "|" + rs.getInt( 4 ) + "|" + rs.getInt( 5 ) + "|" + rs.getString( 6 ) );
                assertFalse( rs.next() );
            }
            command.setInt( 1, 7159 );
            // An id without an account makes executeQuery throw IllegalArgumentException.
            assertThrows( IllegalArgumentException.class, command::executeQuery );
        } finally {
            ServerPluginManager.getInstance().unregister( UserField.class, HDUsersAndGroups.FIELD_USER_ID );
        }
    }

    @Test
    void deletingAUserRemovesThemAsOwnerOfTheirAutoTexts() throws Exception {
        UserAccount leaver = user( 7141, "Leaver", true );
        int own = add( 7141, "Leaver own", "G", "<p>x</p>", null );
        int foreign = add( 7142, "Someone else", "G", "<p>y</p>", null );
        // The leaver's text is kept with a null owner, while the other user's text keeps its
        // owner; afterwards the leaver owns none.
        MAN.cleanUpAutoTextsOfUser( leaver );
        assertEquals( "Leaver own|null|G|null", row( own ) );
        assertEquals( "Someone else|null|G|7142", row( foreign ) );
        assertEquals( List.of(), MAN.getConfigurableAutoTextsForUser( leaver.getID(), AutoTextManager.VisibilityFilter.IS_OWNER ) );
    }

    @Test
    void autoTextSavedFromTheEditMaskIsEditedAgainAndFoundByThePageSearch() throws Exception {
        try( UserAccountScope scope = UserAccountScope.create( user( 7121, "Sam", true ).getID() ) ) {
            // The JSON uses single quotes, which the Json parser accepts here; the owner becomes
            // the user of the current scope.
            new SaveAutoText().invoke( null, null, new Json().fromJson( "{'autoTextDescription':{'label':'Greeting','group':'Mail','shortcut':'gr','flags':"
                + AutoTextManager.TYP_VISIBLE_PROCESSING + "},'fieldValues':{'htmleditor':'<p>Hello</p>'}}", SaveAutoTextsRequest.class ) );
            int id = MAN.getAll( true ).stream().filter( v -> v.getLabel().equals( "Greeting" ) ).findFirst().get().getId();
            assertEquals( "Greeting|gr|Mail|7121", row( id ) );
            // The edit mask carries the content and is editable for the owner.
            String mask = new Json().toJson( new CreateOrEditAutoText().invoke( null, null, new Json().fromJson( "{'id':" + id + "}", CreateOrEditAutoTextRequest.class ) ) );
            assertTrue( mask.contains( "Hello" ) && mask.contains( "\"isReadOnly\":false" ), mask );
            // The page search for "greet" offers a link to the edit page of the new text.
            String hits = new Json().toJson( new AutoTextConfigPage().getSearchSuggestions( "greet", null ) );
            assertTrue( hits.contains( "page/configuration.autotext/editautotext/" + id ), hits );
        }
    }

    /**
     * Each getStream call returns a new stream over bytes 1, 2, 3, and the reported size matches;
     * the content type marks it as an embedded image.
     */
    static LargeContent image( String name ) {
        LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider() {
            @Override
            public InputStream getStream() {
                return new ByteArrayInputStream( new byte[] { 1, 2, 3 } );
            }

            @Override
            public long getSize() {
                return 3;
            }
        } );
        lc.setName( name );
        lc.setContentType( AttachmentType.EmbeddedImage );
        return lc;
    }

    /**
     * @return label, shortcut, group and owner of the row of tblAutoTexts, "" if there is none
     */
    static String row( int id ) throws Exception {
        try( Connection con = db.getFactory().getConnection(); Statement st = con.createStatement();
             ResultSet rs = st.executeQuery( "SELECT Label, Shortcut, GroupLabel, UserID FROM tblAutoTexts WHERE AutID = " + id ) ) {
            // Columns that are SQL NULL appear as "null", and a missing row gives "".
            return rs.next() ? rs.getString( 1 ) + "|" + rs.getString( 2 ) + "|" + rs.getString( 3 ) + "|" + rs.getString( 4 ) : "";
        }
    }

    /**
     * @return the answer of the service method "autotext.loadavailableautotexts" as JSON
     */
    static String list( String filter, String search ) throws Exception {
        // A null filter or search is sent as JSON null; any other value is quoted as given.
        String request = "{\"filter\":" + ( filter == null ? "null" : "\"" + filter + "\"" ) + ",\"searchfilter\":"
                        + ( search == null ? "null" : "\"" + search + "\"" ) + "}";
        return new Json().toJson( new LoadAvailableAutoTexts().invoke( null, null, new Json().fromJson( request, AvailableAutoTextsRequest.class ) ) );
    }

    static List<String> labels( String json ) {
        List<String> labels = new ArrayList<>();
        // Collects every "label" value in the order it appears, unsorted; "groupLabel" does not
        // match because the pattern needs a quote right before a lower-case "label".
        Matcher m = Pattern.compile( "\"label\":\"([^\"]*)\"" ).matcher( json );
        while( m.find() ) {
            labels.add( m.group( 1 ) );
        }
        return labels;
    }
}
