package com.inet.helpdesk.plugins.inventory.server.api.model;

import com.inet.fieldsettings.api.model.FieldSettingsType;
import com.inet.helpdesk.plugins.inventory.server.api.model.field.abstracts.AssetFieldDefinition;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The fields of the assets. The fields that a user or an import maps values to have a definition
 * (see {@link #getFieldDefinitionFor(String)}); the fields that only an import writes (its name,
 * the key of the source entry and the version of the import run) have none.
 */
public class AssetFields
{
    /** The name of the asset. */
    public static final AssetField<String>  FIELD_NAME                 = text( "name" );

    /** The account of the user who owns the asset. */
    public static final AssetField<GUID>    FIELD_OWNER                = new AssetField<>( "owner", SearchDataType.ID, true, GUID::valueOf );

    /** The id of the location of the asset. */
    public static final AssetField<Integer> FIELD_LOCATION             = number( "location" );

    /** The id of the type of the asset. */
    public static final AssetField<Integer> FIELD_TYPE                 = number( "type" );

    /** The name of the import that wrote the asset. */
    public static final AssetField<String>  FIELD_IMPORT_NAME          = new AssetField<>( "importname", SearchDataType.String, true, s -> s );

    /** The key of the entry of the source of the import that the asset was read from. */
    public static final AssetField<String>  FIELD_IMPORTED_FROM_COLUMN = new AssetField<>( "importedfromcolumn", SearchDataType.String, true, s -> s );

    /** The version of the import run that last wrote the asset. */
    public static final AssetField<Integer> FIELD_IMPORTED             = number( "imported" );

    /** The keys of the text fields that have a definition, besides the name. */
    private static final String[]           TEXT_FIELDS                = { "assetnumber", "costcenter", "computername", "room", "serialnumber",
        "invoicenumber", "custom1", "custom2", "custom3", "custom4", "custom5", "custom6", "custom7", "custom8", "custom9", "description" };

    private static final Map<String, AssetField<?>>           FIELDS      = new LinkedHashMap<>();

    private static final Map<String, AssetFieldDefinition<?>> DEFINITIONS = new LinkedHashMap<>();

    static
    {
        define( FIELD_NAME, FieldSettingsType.TYPE_TEXT );
        for( String key : TEXT_FIELDS )
        {
            define( text( key ), FieldSettingsType.TYPE_TEXT );
        }
        define( FIELD_OWNER, FieldSettingsType.TYPE_SELECT );
        define( FIELD_LOCATION, FieldSettingsType.TYPE_SELECT );
        define( FIELD_TYPE, FieldSettingsType.TYPE_SELECT );
        FIELDS.put( FIELD_IMPORT_NAME.getKey(), FIELD_IMPORT_NAME );
        FIELDS.put( FIELD_IMPORTED_FROM_COLUMN.getKey(), FIELD_IMPORTED_FROM_COLUMN );
        FIELDS.put( FIELD_IMPORTED.getKey(), FIELD_IMPORTED );
    }

    private AssetFields()
    {
    }

    private static AssetField<String> text( String key )
    {
        return new AssetField<>( key, SearchDataType.String, false, s -> s );
    }

    private static AssetField<Integer> number( String key )
    {
        return new AssetField<>( key, SearchDataType.Integer, false, s -> Integer.valueOf( s.trim() ) );
    }

    private static void define( AssetField<?> field, FieldSettingsType displayType )
    {
        FIELDS.put( field.getKey(), field );
        DEFINITIONS.put( field.getKey(), new AssetFieldDefinition<>( field, displayType ) );
    }

    /**
     * @param key the key of a field
     * @return the definition of the field, null for an unknown key and for the fields only an import writes
     */
    public static AssetFieldDefinition<?> getFieldDefinitionFor( String key )
    {
        return DEFINITIONS.get( key );
    }

    /**
     * @param key the key of a field
     * @return the field, null for an unknown key
     */
    public static AssetField<?> getField( String key )
    {
        return FIELDS.get( key );
    }

    /**
     * @return all fields of the assets
     */
    public static Collection<AssetField<?>> getFields()
    {
        return Collections.unmodifiableCollection( FIELDS.values() );
    }

    /**
     * @param field a field
     * @return whether only an import writes the field
     */
    public static boolean isImportField( AssetField<?> field )
    {
        return field == FIELD_IMPORT_NAME || field == FIELD_IMPORTED_FROM_COLUMN || field == FIELD_IMPORTED;
    }
}
