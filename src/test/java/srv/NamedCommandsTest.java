/*
 * Runs named commands the way the desktop client runs them, and checks the rows they return. setUp
 * starts the server initializer while the plug-in manager is held in INIT, builds a
 * ConnectionFactoryImpl over the running server, and registers three field definitions. Each test
 * fills tables and then calls rows, which opens a callable statement by command name and flattens
 * its result set into one string. tearDown must undo setUp: it unregisters the same definition
 * objects, interrupts the initializer and closes the database.
 */
package srv;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.data.ConnectionFactoryImpl;
import com.inet.helpdesk.data.TranslationTextConnectorImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.ui.fields.user.HDStringUserFieldDefinition;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.ServerPluginManager.ServerPluginManagerState;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.GroupNameFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UF_Editability;

/**
 * The named commands of the desktop client, registered by the server's start and run by name through the connection
 * factory of the server's command gateway as the client runs them.
 */
class NamedCommandsTest {

    private TestDatabase                  db;

    private ConnectionFactory             commands;

    /**
     * JUnit creates a new instance of the class for each test method by default, so the list
     * starts empty in every test, and tearDown unregisters exactly the objects that setUp added.
     */
    private final List<FieldDefinition>   definitions = new ArrayList<>();

    @BeforeEach
    void setUp() throws SQLException {
        db = TestDatabase.create( "hd_test_cm_cmd" );
        // the plug-ins do not run, so the start registers the commands and starts no cycle
        ServerPluginManager.getInstance().setState( ServerPluginManagerState.INIT );
        ServerInitializer.getInstance().start();
        // Built after start, which the comment above says registers the commands; the names passed
        // to rows are looked up through this factory.
        commands = new ConnectionFactoryImpl( ServerUtilities.getJJServer() );
        // The room field keeps the default editability and visibility. The expected dialog
        // settings read these as visible for all and changeable by users, while the computer name
        // below is narrowed to supporters and read only.
        HDStringUserFieldDefinition room = new HDStringUserFieldDefinition( "user.masterdata", 140, HDUsersAndGroups.FIELD_ROOM );
        HDStringUserFieldDefinition computer = new HDStringUserFieldDefinition( "user.masterdata", 180, HDUsersAndGroups.FIELD_COMPUTER_NAME );
        computer.setEditability( UF_Editability.READ_ONLY_FOR_ALL );
        computer.setVisibility( HDUsersAndGroups.VISIBILITY_FOR_SUPPORTER );
        definitions.add( room );
        definitions.add( computer );
        definitions.add( new GroupNameFieldDefinition( "resource.general", 10 ) );
        // Registered as dynamic extensions so that the commands find them among the field
        // definitions while a test runs.
        definitions.forEach( d -> DynamicExtensionManager.getInstance().register( FieldDefinition.class, d ) );
    }

    @AfterEach
    void tearDown() throws SQLException {
        definitions.forEach( d -> DynamicExtensionManager.getInstance().unregister( FieldDefinition.class, d ) );
        // Stops the execution that start set up before the database goes away under it.
        ServerInitializer.getInstance().interruptExecution();
        db.close();
    }

    /**
     * Runs the named command on a new connection and returns every row as text: cells are joined
     * with '|', rows with a newline, and null cells appear as "null". Rows (1, a) and (2, null)
     * give "1|a\n2|null". A language, when given, fills the first parameter; with null no
     * parameter is set.
     */
    private String rows( String name, String language ) throws SQLException {
        try( Connection con = db.getFactory().getConnection(); CallableStatement command = commands.getCallableStatement( name, con ) ) {
            if( language != null ) {
                command.setString( 1, language );
            }
            StringBuilder rows = new StringBuilder();
            try( ResultSet rs = command.executeQuery() ) {
                int columns = rs.getMetaData().getColumnCount();
                while( rs.next() ) {
                    for( int i = 1; i <= columns; i++ ) {
                        // The first cell of the first row gets no separator, the first cell of
                        // each later row gets a newline, and every other cell gets '|'.
                        rows.append( i > 1 ? "|" : rows.length() > 0 ? "\n" : "" ).append( rs.getObject( i ) );
                    }
                }
            }
            return rows.toString();
        }
    }

    @Test
    void dialogSettingsGiveTheUserFieldBitsInsteadOfTheirTableRows() throws SQLException {
        // Row 43 is stored with its own Selektion 0 and Pflichtfeld 1, yet the expected result
        // shows the field bits and 0 in its place. Row 50 keeps its Selektion 2, and its NULL
        // Pflichtfeld comes back as 0.
        TestDatabase.execute( "INSERT INTO hd_test_cm_cmd.tblSettings (SetID, Beschreibung, Selektion, Pflichtfeld) VALUES (43, 'Zimmer', 0, 1), (50, 'Kategorie', 2, NULL)" );
        // room: visible for all (3) and changeable by users (2 << 2); computer name: for supporters (1), read only
        assertEquals( "43|wird nicht gelesen|11|0\n44|wird nicht gelesen|1|0\n13|null|0|0\n50|Kategorie|2|0", rows( ServerInitializer.DIALOG_SETTINGS, null ) );
    }

    @Test
    void languageLabelsAreTheFieldLabelsTheTranslationsOfTheLanguageAndTheItilLabels() throws SQLException {
        // without the field names a new database holds (installHD71.xml)
        TestDatabase.execute( "DELETE FROM hd_test_cm_cmd.tblTranslationTexts", "DELETE FROM hd_test_cm_cmd.tblTranslations",
                              "INSERT INTO hd_test_cm_cmd.tblTranslations (TranslationID, TextKey) VALUES (1, '_kategorie'), (3, NULL)",
                              "INSERT INTO hd_test_cm_cmd.tblTranslationTexts (TranslationID, LanguageID, Text) VALUES "
                                  + "(1, 'en', 'Category'), (1, 'de', 'Kategorie'), (3, 'en', 'none')" );
        // a user field label as the desktop client saves it
        new TranslationTextConnectorImpl( db.getFactory() ).saveTranslationText( "helpdesk", "UF_room", "en", "Old room" );
        // The label "Old room" saved just before does not appear: UF_room gives the field label
        // Room instead. Only the 'en' text of _kategorie is listed, the translation with a NULL
        // key is left out, and the two ITIL labels appear although neither table holds them.
        assertEquals( "UF_room|Room\nUF_computername|Computer name\n_kategorie|Category\n_itilmaster|Master types\n_itilslave|Slave types",
                      rows( ServerInitializer.SPRACH_LABELS, "en" ) );
    }
}
