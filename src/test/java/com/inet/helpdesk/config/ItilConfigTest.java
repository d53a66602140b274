/*
 * Saves ITIL types through the provider as a JSON list under the "Itil" key. Reads them back
 * through ItilManager and through the list property the page shows, then runs the dialog
 * validator. A test database and a temporary appdata directory hold the rows and the uploaded icon
 * file. The helpers row, settings and png build the input rows, the settings wrapper and a PNG
 * data URL.
 */
package com.inet.helpdesk.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.lib.json.Json;

/**
 * Job 2: ITIL types are added with an icon, renamed and deleted through the provider's save; the
 * dialog's validator refuses an empty name and a duplicate id.
 */
class ItilConfigTest {

    /**
     * Becomes the appdata location, so the icon files land under images/data/7/<id>/ inside it and
     * vanish after the test.
     */
    @TempDir
    Path dir;

    private final Configuration before = ConfigurationManager.getInstance().getCurrent();

    @AfterEach
    void restore() {
        ConfigurationManager.getInstance().setCurrent( before );
    }

    @Test
    void typesAreAddedRenamedAndDeleted() throws Exception {
        Configuration config = new Configuration( null );
        config.put( HDConfigKeys.APPDATA_LOCATION, dir.toString() );
        ConfigurationManager.getInstance().setCurrent( config );
        ITILConfigStructureProvider provider = new ITILConfigStructureProvider();
        try( TestDatabase db = TestDatabase.create( "hd_test_cf_itil" ) ) {
            ItilManager manager = ItilManager.getInstance();
            // Loads the empty test database into the manager's cache before the first save, so
            // later lookups see only this test's types.
            manager.reloadFromDatabase();
            Map<String, String> master = row( "Incident", true );
            // TicketValueIcons maps a pixel size to an object with a data URL; here a single
            // 32-pixel transparent PNG.
            master.put( "TicketValueIcons", "{\"32\":{\"data\":\"" + png( 32 ) + "\"}}" );
            // Both rows carry id -1, so the save creates them as new types.
            provider.save( "Itil", null, settings( config, "Itil", List.of( master, row( "Question", false ) ) ) );

            // Keyed by display name; Collectors.toMap would throw on two types with the same name,
            // which the distinct names avoid.
            Map<String, ItilVO> byName = manager.getAll( true ).stream().collect( Collectors.toMap( ItilVO::getDisplayValue, v -> v ) );
            ItilVO incident = byName.get( "Incident" );
            assertTrue( incident.isMasterType() && !byName.get( "Question" ).isMasterType() );
            // The image name is "data/7/" plus the new id, and the 32-pixel file is written below
            // images/ in the appdata directory.
            assertEquals( "data/7/" + incident.getId(), incident.getImageName() );
            assertTrue( Files.exists( dir.resolve( "images/data/7/" + incident.getId() + "/32.png" ) ) );

            // the rows as the page shows them: master first; rename the master, leave out the other
            List<Map<String, String>> rows = (List<Map<String, String>>)new ItilListConfigProperty( settings( config, null, null ), k -> k[0] ).getValue();
            // The property gets settings without changes and a translation function that returns
            // its first argument, so it lists the stored types with the master first.
            assertEquals( List.of( "Incident", "Question" ), rows.stream().map( r -> r.get( "name" ) ).collect( Collectors.toList() ) );
            // Copied so the row keeps its id and other fields; only the name changes, which makes
            // this an update of the existing type.
            Map<String, String> renamed = new HashMap<>( rows.get( 0 ) );
            renamed.put( "name", "Incidents" );
            // The list holds only the renamed master, so the save marks the omitted type as
            // deleted and keeps the master's image name.
            provider.save( "Itil", null, settings( config, "Itil", List.of( renamed ) ) );

            manager.reloadFromDatabase();
            assertEquals( "Incidents", manager.get( incident.getId() ).getDisplayValue() );
            assertEquals( "data/7/" + incident.getId(), manager.get( incident.getId() ).getImageName() );
            assertTrue( manager.get( byName.get( "Question" ).getId() ).isDeleted() );
            // getAll(true) no longer returns the deleted type, leaving only the renamed one.
            assertEquals( 1, manager.getAll( true ).size() );

            ArrayList<ConfigValidationMsg> messages = new ArrayList<>();
            // A new-type dialog with an empty name and an id already listed in allids; the
            // validator must report the name first and then the duplicate id.
            Map<String, String> dialog = Map.of( "name", "", "id", String.valueOf( incident.getId() ), "isNewlyCreated", "true", "allids",
                                                 "[\"" + incident.getId() + "\"]" );
            provider.validate( "itil.new", messages, new ArrayList<ConfigConditionAction>(), new ConfigStructureSettings( config, dialog, Locale.ENGLISH ) );
            assertEquals( List.of( "name", "id" ), messages.stream().map( ConfigValidationMsg::getKey ).collect( Collectors.toList() ) );
            assertEquals( "An ITIL type with this ID already exists.", messages.get( 1 ).getMessage() );
        }
    }

    /**
     * Returns a mutable map so callers can add further keys, such as TicketValueIcons; id -1 marks
     * a row not yet stored.
     */
    private static Map<String, String> row( String name, boolean master ) {
        return new HashMap<>( Map.of( "id", "-1", "name", name, "masterType", String.valueOf( master ), "info", "", "origImage", "" ) );
    }

    /**
     * A non-null key becomes the only changed entry, with the value serialized to JSON; a null key
     * yields settings with no changes.
     */
    private static ConfigStructureSettings settings( Configuration config, String key, Object value ) {
        Map<String, String> changed = new HashMap<>();
        if( key != null ) {
            changed.put( key, new Json().toJson( value ) );
        }
        return new ConfigStructureSettings( config, changed, Locale.ENGLISH );
    }

    /**
     * Builds an all-transparent square PNG of the given size as a base64 data URL;
     * TicketValueIconTest uses it as well.
     */
    static String png( int size ) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write( new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB ), "png", out );
        return "data:image/png;base64," + Base64.getEncoder().encodeToString( out.toByteArray() );
    }
}
