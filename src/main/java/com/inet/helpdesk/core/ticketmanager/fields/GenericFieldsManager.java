package com.inet.helpdesk.core.ticketmanager.fields;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.plugin.ServerPluginManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads and writes the lookup values of one table and keeps them in memory. The first column of
 * the table is the id; every other column is read into and written from the field of the value
 * class with the same name (case is ignored), columns without such a field are left alone.
 * Subclasses change the mapping of single fields by overriding
 * {@link #updateModelValueFromResultSet(FieldVO, ResultSet, int, Field)} and
 * {@link #updateResultSetValueFromModelValue(FieldVO, Field, ResultSet, int)}. The database is
 * reached through the registered {@link ConnectionFactory}.
 *
 * @param <VO> the value class; it needs a constructor without parameters (it may be private)
 */
public abstract class GenericFieldsManager<VO extends FieldVO>
{
    /**
     * Told when the values of a manager have changed.
     */
    public interface DataChangeListener
    {
        /**
         * Called after the values were added, changed, removed or read again.
         */
        void cacheUpdated();
    }

    /** The folder of the images that the image names of the values refer to. */
    private static final String            IMAGE_FOLDER = "/com/inet/helpdesk/images/";

    private final Class<VO>                voClass;

    private final String                   table;

    private final List<DataChangeListener> listeners    = new CopyOnWriteArrayList<>();

    private volatile Map<Integer, VO>      cache;

    /**
     * @param voClass the value class
     * @param table the table of the values
     */
    protected GenericFieldsManager( Class<VO> voClass, String table )
    {
        this.voClass = voClass;
        this.table = table;
    }

    /**
     * @return the table of the values
     */
    protected String getTable()
    {
        return table;
    }

    /**
     * Returns the values in the order of their ids.
     *
     * @param onlyActiveEntries whether values marked as deleted are left out
     * @return a new list that the caller may change
     */
    public List<VO> getAll( boolean onlyActiveEntries )
    {
        List<VO> result = new ArrayList<>();
        for( VO vo : getCache().values() )
        {
            if( !onlyActiveEntries || !( vo instanceof Deletable ) || !( (Deletable)vo ).isDeleted() )
            {
                result.add( vo );
            }
        }
        return result;
    }

    /**
     * @param id the id
     * @return the value with the id, also a deleted one; null if there is none
     */
    public VO get( int id )
    {
        return getCache().get( Integer.valueOf( id ) );
    }

    /**
     * @param onlyActiveEntries whether values marked as deleted are left out
     * @return a new map of the ids to the display values, in the order of the ids
     */
    public Map<Integer, String> getAllAttributeDisplayNames( boolean onlyActiveEntries )
    {
        Map<Integer, String> names = new LinkedHashMap<>();
        for( VO vo : getAll( onlyActiveEntries ) )
        {
            names.put( Integer.valueOf( vo.getId() ), vo.getDisplayValue() );
        }
        return names;
    }

    /**
     * Stores a new value. It gets the next free id, which is also written into the value.
     *
     * @param newEntry the value
     * @return the new id
     * @throws SQLException if the value can not be stored
     */
    public int add( VO newEntry ) throws SQLException
    {
        synchronized( this )
        {
            try( Connection con = getConnectionFactory().getConnection() )
            {
                int newId;
                try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT * FROM " + table + " WHERE 1=0" ) )
                {
                    String idColumn = rs.getMetaData().getColumnName( 1 );
                    newId = nextId( con, idColumn );
                }
                try( Statement st = con.createStatement( ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE );
                     ResultSet rs = st.executeQuery( "SELECT * FROM " + table + " WHERE 1=0" ) )
                {
                    rs.moveToInsertRow();
                    rs.updateInt( 1, newId );
                    writeFields( newEntry, rs );
                    rs.insertRow();
                }
                newEntry.setId( newId );
            }
            catch( IllegalAccessException e )
            {
                throw new SQLException( e );
            }
            cache = null;
        }
        fireCacheUpdated();
        return newEntry.getId();
    }

    /**
     * Writes the changed fields of a stored value.
     *
     * @param entryData the value with its id
     * @throws SQLException if the value can not be written
     * @throws IllegalArgumentException if no value with the id is stored
     */
    public void update( VO entryData ) throws SQLException
    {
        synchronized( this )
        {
            try( Connection con = getConnectionFactory().getConnection();
                 PreparedStatement st = con.prepareStatement( "SELECT * FROM " + table + " WHERE " + idColumn( con ) + " = ?",
                                                              ResultSet.TYPE_FORWARD_ONLY, ResultSet.CONCUR_UPDATABLE ) )
            {
                st.setInt( 1, entryData.getId() );
                try( ResultSet rs = st.executeQuery() )
                {
                    if( !rs.next() )
                    {
                        throw new IllegalArgumentException( "Cannot update entry ID " + entryData.getId() + " since there is no such entry in " + table );
                    }
                    writeFields( entryData, rs );
                    rs.updateRow();
                }
            }
            catch( IllegalAccessException e )
            {
                throw new SQLException( e );
            }
            cache = null;
        }
        fireCacheUpdated();
    }

    /**
     * Removes a value from the database.
     *
     * @param id the id
     * @return the removed value, null if there was none
     * @throws SQLException if the value can not be removed
     */
    public VO remove( int id ) throws SQLException
    {
        VO removed = get( id );
        synchronized( this )
        {
            try( Connection con = getConnectionFactory().getConnection();
                 PreparedStatement st = con.prepareStatement( "DELETE FROM " + table + " WHERE " + idColumn( con ) + " = ?" ) )
            {
                st.setInt( 1, id );
                st.executeUpdate();
            }
            cache = null;
        }
        fireCacheUpdated();
        return removed;
    }

    /**
     * Reads the values from the database again, for example after they were changed outside this
     * manager.
     */
    public void reloadFromDatabase()
    {
        cache = null;
        getCache();
        fireCacheUpdated();
    }

    /**
     * @param listener told after each change of the values
     */
    public void addDataChangeListener( DataChangeListener listener )
    {
        listeners.add( listener );
    }

    /**
     * @param listener the listener to remove
     */
    public void removeDataChangeListener( DataChangeListener listener )
    {
        listeners.remove( listener );
    }

    /**
     * @param id the id of a value
     * @param size the size of the icon in pixels
     * @return the icon of the value, null if it has none
     */
    public abstract URL getIcon( int id, int size );

    /**
     * Finds an image of the plug-in's image folder. For a size above 16 the variant "@2x" (up to
     * 32) or "@3x" before the file extension is taken if it exists.
     *
     * @param imageName the file name of the image
     * @param size the size in pixels
     * @return the image, null if the name is empty or no such image exists
     */
    protected URL resolveImageURL( String imageName, int size )
    {
        if( imageName == null || imageName.trim().isEmpty() )
        {
            return null;
        }
        String name = imageName.trim();
        if( size > 16 )
        {
            int dot = name.lastIndexOf( '.' );
            String scale = size <= 32 ? "@2x" : "@3x";
            String scaled = dot > 0 ? name.substring( 0, dot ) + scale + name.substring( dot ) : name + scale;
            URL url = GenericFieldsManager.class.getResource( IMAGE_FOLDER + scaled );
            if( url != null )
            {
                return url;
            }
        }
        return GenericFieldsManager.class.getResource( IMAGE_FOLDER + name );
    }

    /**
     * Reads a column into a field of the value. Numbers, booleans (also from numbers) and strings
     * are converted to the type of the field; a null column leaves a primitive field at 0 or false.
     *
     * @param vo the value
     * @param rs the row
     * @param columnIndex the column
     * @param field the field of the value with the column's name
     * @throws IllegalAccessException if the field can not be set
     * @throws SQLException if the column can not be read
     */
    protected void updateModelValueFromResultSet( VO vo, ResultSet rs, int columnIndex, Field field ) throws IllegalAccessException, SQLException
    {
        Class<?> type = field.getType();
        Object value = rs.getObject( columnIndex );
        if( type == String.class )
        {
            field.set( vo, value == null ? null : rs.getString( columnIndex ) );
        }
        else if( type == int.class || type == Integer.class )
        {
            field.set( vo, value == null ? ( type == int.class ? Integer.valueOf( 0 ) : null ) : Integer.valueOf( rs.getInt( columnIndex ) ) );
        }
        else if( type == long.class || type == Long.class )
        {
            field.set( vo, value == null ? ( type == long.class ? Long.valueOf( 0 ) : null ) : Long.valueOf( rs.getLong( columnIndex ) ) );
        }
        else if( type == double.class || type == Double.class )
        {
            field.set( vo, value == null ? ( type == double.class ? Double.valueOf( 0 ) : null ) : Double.valueOf( rs.getDouble( columnIndex ) ) );
        }
        else if( type == boolean.class || type == Boolean.class )
        {
            field.set( vo, value == null ? ( type == boolean.class ? Boolean.FALSE : null ) : Boolean.valueOf( rs.getBoolean( columnIndex ) ) );
        }
        else
        {
            field.set( vo, value );
        }
    }

    /**
     * Writes a field of the value into its column.
     *
     * @param vo the value
     * @param field the field of the value with the column's name
     * @param rs the updatable row
     * @param columnIndex the column
     * @throws IllegalAccessException if the field can not be read
     * @throws SQLException if the column can not be written
     */
    protected void updateResultSetValueFromModelValue( VO vo, Field field, ResultSet rs, int columnIndex ) throws IllegalAccessException, SQLException
    {
        rs.updateObject( columnIndex, field.get( vo ) );
    }

    private Map<Integer, VO> getCache()
    {
        Map<Integer, VO> current = cache;
        if( current != null )
        {
            return current;
        }
        synchronized( this )
        {
            if( cache == null )
            {
                try
                {
                    cache = readAll();
                }
                catch( SQLException | ReflectiveOperationException e )
                {
                    HDLogger.error( "Could not read the values of " + table );
                    HDLogger.error( e );
                    return new LinkedHashMap<>();
                }
            }
            return cache;
        }
    }

    private Map<Integer, VO> readAll() throws SQLException, ReflectiveOperationException
    {
        Map<Integer, VO> values = new LinkedHashMap<>();
        try( Connection con = getConnectionFactory().getConnection(); Statement st = con.createStatement() )
        {
            String idColumn = idColumn( con );
            try( ResultSet rs = st.executeQuery( "SELECT * FROM " + table + " ORDER BY " + idColumn ) )
            {
                ResultSetMetaData meta = rs.getMetaData();
                Constructor<VO> constructor = voClass.getDeclaredConstructor();
                constructor.setAccessible( true );
                while( rs.next() )
                {
                    VO vo = constructor.newInstance();
                    vo.setId( rs.getInt( 1 ) );
                    for( int i = 2; i <= meta.getColumnCount(); i++ )
                    {
                        Field field = findField( meta.getColumnLabel( i ) );
                        if( field != null )
                        {
                            updateModelValueFromResultSet( vo, rs, i, field );
                        }
                    }
                    values.put( Integer.valueOf( vo.getId() ), vo );
                }
            }
        }
        return values;
    }

    private void writeFields( VO vo, ResultSet rs ) throws SQLException, IllegalAccessException
    {
        ResultSetMetaData meta = rs.getMetaData();
        for( int i = 2; i <= meta.getColumnCount(); i++ )
        {
            Field field = findField( meta.getColumnLabel( i ) );
            if( field != null )
            {
                updateResultSetValueFromModelValue( vo, field, rs, i );
            }
        }
    }

    private Field findField( String column )
    {
        for( Class<?> cls = voClass; cls != null && cls != FieldVO.class; cls = cls.getSuperclass() )
        {
            for( Field field : cls.getDeclaredFields() )
            {
                if( !Modifier.isStatic( field.getModifiers() ) && field.getName().equalsIgnoreCase( column ) )
                {
                    field.setAccessible( true );
                    return field;
                }
            }
        }
        return null;
    }

    private String idColumn( Connection con ) throws SQLException
    {
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT * FROM " + table + " WHERE 1=0" ) )
        {
            return rs.getMetaData().getColumnName( 1 );
        }
    }

    private int nextId( Connection con, String idColumn ) throws SQLException
    {
        try( Statement st = con.createStatement(); ResultSet rs = st.executeQuery( "SELECT MAX(" + idColumn + ") FROM " + table ) )
        {
            int max = rs.next() ? rs.getInt( 1 ) : 0;
            return Math.max( max, 0 ) + 1;
        }
    }

    private static ConnectionFactory getConnectionFactory()
    {
        return ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    }

    private void fireCacheUpdated()
    {
        for( DataChangeListener listener : listeners )
        {
            listener.cacheUpdated();
        }
    }
}
