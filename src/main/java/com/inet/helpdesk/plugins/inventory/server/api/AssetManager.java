package com.inet.helpdesk.plugins.inventory.server.api;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetData;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetField;
import com.inet.helpdesk.plugins.inventory.server.api.model.AssetFields;
import com.inet.helpdesk.plugins.inventory.server.api.model.MutableAssetData;
import com.inet.helpdesk.plugins.inventory.server.api.search.SearchTagArchived;
import com.inet.id.GUID;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.index.IndexSearchEngine;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The assets of the inventory (devices and the like), stored in the tables tblAssets and
 * tblAssetValues of the database of the registered {@link ConnectionFactory}, with a search index
 * over their values and their archive state. The fields are those of {@link AssetFields}.
 */
public class AssetManager
{
    private static AssetManager                 instance;

    private final ConnectionFactory             factory;

    private final IndexSearchEngine<GUID>       searchEngine = new IndexSearchEngine<>( "assets" );

    private final Map<GUID, AssetData>          assets       = new HashMap<>();

    /**
     * @return the manager of the assets of the database of the registered {@link ConnectionFactory}
     * @throws IllegalStateException if the assets can not be read
     */
    public static synchronized AssetManager getInstance()
    {
        ConnectionFactory factory = ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
        if( instance == null || instance.factory != factory )
        {
            instance = new AssetManager( factory );
        }
        return instance;
    }

    private AssetManager( ConnectionFactory factory )
    {
        this.factory = factory;
        for( AssetField<?> field : AssetFields.getFields() )
        {
            searchEngine.addTag( field.getSearchTag() );
        }
        searchEngine.addTag( new SearchTagArchived() );
        Map<Integer, Map<String, Object>> values = new HashMap<>();
        try( Connection con = factory.getConnection(); Statement st = con.createStatement() )
        {
            try( ResultSet rs = st.executeQuery( "SELECT AssetID, FieldKey, FieldValue FROM tblAssetValues" ) )
            {
                while( rs.next() )
                {
                    AssetField<?> field = AssetFields.getField( rs.getString( 2 ) );
                    if( field != null )
                    {
                        values.computeIfAbsent( rs.getInt( 1 ), id -> new HashMap<>() ).put( field.getKey(), field.valueOf( rs.getString( 3 ) ) );
                    }
                }
            }
            try( ResultSet rs = st.executeQuery( "SELECT AssetID, AssetGUID, Archived FROM tblAssets" ) )
            {
                while( rs.next() )
                {
                    Map<String, Object> assetValues = values.getOrDefault( rs.getInt( 1 ), new HashMap<>() );
                    store( new AssetData( GUID.valueOf( rs.getString( 2 ) ), rs.getInt( 1 ), rs.getInt( 3 ) != 0, assetValues ) );
                }
            }
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * @return the search index of the assets; each field is a tag, and the tag
     *         {@link SearchTagArchived} tells whether an asset is archived
     */
    public IndexSearchEngine<GUID> getSearchEngine()
    {
        return searchEngine;
    }

    /**
     * @param id the id of an asset
     * @return the asset, also an archived one; null if there is none
     */
    public synchronized AssetData getAsset( GUID id )
    {
        return assets.get( id );
    }

    /**
     * Stores a new asset.
     * @param data the values of the asset
     * @param clearedFields fields whose values are left out
     * @param importFieldsAllowed whether the fields only an import writes may be set
     * @return the id of the new asset
     * @throws IllegalArgumentException if an import field is set and that is not allowed
     * @throws IllegalStateException if it can not be stored
     */
    public synchronized GUID createAsset( MutableAssetData data, List<AssetField<?>> clearedFields, boolean importFieldsAllowed )
    {
        checkImportFields( data, importFieldsAllowed );
        GUID id = GUID.generateNew();
        try( Connection con = factory.getConnection();
             PreparedStatement st = con.prepareStatement( "INSERT INTO tblAssets (AssetGUID, Archived) VALUES (?, 0)", Statement.RETURN_GENERATED_KEYS ) )
        {
            st.setString( 1, id.toString() );
            st.executeUpdate();
            int intID;
            try( ResultSet keys = st.getGeneratedKeys() )
            {
                keys.next();
                intID = keys.getInt( 1 );
            }
            Map<String, Object> values = new HashMap<>();
            writeValues( con, intID, values, data, clearedFields );
            store( new AssetData( id, intID, false, values ) );
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        return id;
    }

    /**
     * Changes the values of an asset.
     * @param id the id of the asset
     * @param data the changed values; a value of null removes it
     * @param clearedFields fields whose values are removed as well
     * @param importFieldsAllowed whether the fields only an import writes may be set
     * @throws IllegalArgumentException if there is no such asset, or an import field is set and that is not allowed
     * @throws IllegalStateException if it can not be stored
     */
    public synchronized void updateAsset( GUID id, MutableAssetData data, List<AssetField<?>> clearedFields, boolean importFieldsAllowed )
    {
        checkImportFields( data, importFieldsAllowed );
        AssetData asset = existing( id );
        try( Connection con = factory.getConnection() )
        {
            Map<String, Object> values = new HashMap<>( asset.getValues() );
            writeValues( con, asset.getIntID(), values, data, clearedFields );
            store( new AssetData( id, asset.getIntID(), asset.isArchived(), values ) );
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
    }

    /**
     * Archives an asset: it stays stored but counts as no longer in use.
     * @param id the id of the asset
     * @throws IllegalArgumentException if there is no such asset
     * @throws IllegalStateException if it can not be stored
     */
    public synchronized void archiveAsset( GUID id )
    {
        setArchived( id, true );
    }

    /**
     * Takes an asset out of the archive.
     * @param id the id of the asset
     * @throws IllegalArgumentException if there is no such asset
     * @throws IllegalStateException if it can not be stored
     */
    public synchronized void unarchiveAsset( GUID id )
    {
        setArchived( id, false );
    }

    /**
     * Deletes an asset with its values.
     * @param id the id of the asset
     * @throws IllegalArgumentException if there is no such asset
     * @throws IllegalStateException if it can not be deleted
     */
    public synchronized void deleteAsset( GUID id )
    {
        AssetData asset = existing( id );
        try( Connection con = factory.getConnection();
             PreparedStatement values = con.prepareStatement( "DELETE FROM tblAssetValues WHERE AssetID = ?" );
             PreparedStatement st = con.prepareStatement( "DELETE FROM tblAssets WHERE AssetID = ?" ) )
        {
            values.setInt( 1, asset.getIntID() );
            values.executeUpdate();
            st.setInt( 1, asset.getIntID() );
            st.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        assets.remove( id );
        searchEngine.remove( id );
    }

    private AssetData existing( GUID id )
    {
        AssetData asset = assets.get( id );
        if( asset == null )
        {
            throw new IllegalArgumentException( "No asset " + id );
        }
        return asset;
    }

    private void setArchived( GUID id, boolean archived )
    {
        AssetData asset = existing( id );
        try( Connection con = factory.getConnection(); PreparedStatement st = con.prepareStatement( "UPDATE tblAssets SET Archived = ? WHERE AssetID = ?" ) )
        {
            st.setInt( 1, archived ? 1 : 0 );
            st.setInt( 2, asset.getIntID() );
            st.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new IllegalStateException( e );
        }
        store( new AssetData( id, asset.getIntID(), archived, new HashMap<>( asset.getValues() ) ) );
    }

    private static void checkImportFields( MutableAssetData data, boolean importFieldsAllowed )
    {
        if( !importFieldsAllowed && data.getIncludedFields().stream().anyMatch( AssetFields::isImportField ) )
        {
            throw new IllegalArgumentException( "Only an import writes the fields " + AssetFields.FIELD_IMPORT_NAME + ", "
                + AssetFields.FIELD_IMPORTED_FROM_COLUMN + " and " + AssetFields.FIELD_IMPORTED );
        }
    }

    /**
     * Writes the values of the data and removes those of the cleared fields, in the database and in
     * the map of the values.
     */
    private static void writeValues( Connection con, int intID, Map<String, Object> values, MutableAssetData data, List<AssetField<?>> clearedFields )
        throws SQLException
    {
        Map<String, Object> changes = new HashMap<>();
        for( AssetField<?> field : data.getIncludedFields() )
        {
            changes.put( field.getKey(), data.get( field ) );
        }
        for( AssetField<?> field : clearedFields )
        {
            changes.put( field.getKey(), null );
        }
        try( PreparedStatement delete = con.prepareStatement( "DELETE FROM tblAssetValues WHERE AssetID = ? AND FieldKey = ?" );
             PreparedStatement insert = con.prepareStatement( "INSERT INTO tblAssetValues (AssetID, FieldKey, FieldValue) VALUES (?, ?, ?)" ) )
        {
            for( Map.Entry<String, Object> change : changes.entrySet() )
            {
                delete.setInt( 1, intID );
                delete.setString( 2, change.getKey() );
                delete.executeUpdate();
                if( change.getValue() != null )
                {
                    insert.setInt( 1, intID );
                    insert.setString( 2, change.getKey() );
                    insert.setString( 3, change.getValue().toString() );
                    insert.executeUpdate();
                    values.put( change.getKey(), change.getValue() );
                }
                else
                {
                    values.remove( change.getKey() );
                }
            }
        }
    }

    private void store( AssetData asset )
    {
        assets.put( asset.getID(), asset );
        Map<String, Object> entry = new HashMap<>( asset.getValues() );
        entry.put( SearchTagArchived.KEY, asset.isArchived() ? SearchTagArchived.TRUE : SearchTagArchived.FALSE );
        searchEngine.put( asset.getID(), entry );
    }
}
