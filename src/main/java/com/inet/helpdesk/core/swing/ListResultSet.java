package com.inet.helpdesk.core.swing;

import java.sql.JDBCType;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import javax.sql.rowset.RowSetMetaDataImpl;

import com.inet.helpdesk.shared.util.ReadOnlyResultSet;

/**
 * A scrollable, read-only result set over a list of rows held in memory: each row is an array with one value per
 * column. The list is kept, not copied, so rows added to it after {@link #setValues(List)} are part of the result.
 */
public class ListResultSet extends ReadOnlyResultSet {

    private String[]       columns     = new String[0];

    private int[]          columnTypes = new int[0];

    private List<Object[]> values      = new ArrayList<>();

    /** The index of the current row in the list: -1 before the first row, the size of the list after the last. */
    private int            row         = -1;

    private boolean        wasNull;

    private boolean        closed;

    private int            fetchSize;

    /**
     * Sets the names of the columns.
     * @param columns the names, in the order of the values of a row
     */
    public void setColumns( String[] columns ) {
        this.columns = columns;
    }

    /**
     * Sets the SQL types of the columns.
     * @param columnTypes the {@link Types} constants, in the order of the columns
     */
    public void setColumnTypes( int[] columnTypes ) {
        this.columnTypes = columnTypes;
    }

    /**
     * Sets the rows and places the cursor before the first one.
     * @param values the rows, each with one value per column; the list itself is kept
     */
    public void setValues( List<Object[]> values ) {
        this.values = values;
        row = -1;
    }

    /**
     * Sets a result of at most one row with one value.
     * @param value the value of the single column
     * @param hasValue true for one row with the value, false for no row
     * @return this result set
     */
    public ListResultSet setSingleValue( Object value, boolean hasValue ) {
        List<Object[]> rows = new ArrayList<>();
        if( hasValue ) {
            rows.add( new Object[] { value } );
        }
        setValues( rows );
        return this;
    }

    private Object[] currentRow() throws SQLException {
        if( closed ) {
            throw new SQLException( "The result set is closed" );
        }
        if( row < 0 || row >= values.size() ) {
            throw new SQLException( "The cursor is not on a row" );
        }
        return values.get( row );
    }

    @Override
    public Object getObject( int columnIndex ) throws SQLException {
        Object[] current = currentRow();
        if( columnIndex < 1 || columnIndex > columns.length || columnIndex > current.length ) {
            throw new SQLException( "There is no column " + columnIndex );
        }
        Object value = current[columnIndex - 1];
        wasNull = value == null;
        return value;
    }

    @Override
    public <T> T getObject( int columnIndex, Class<T> type ) throws SQLException {
        return convert( getObject( columnIndex ), type );
    }

    @Override
    public boolean wasNull() throws SQLException {
        return wasNull;
    }

    @Override
    public int findColumn( String columnLabel ) throws SQLException {
        for( int i = 0; i < columns.length; i++ ) {
            if( columns[i].equalsIgnoreCase( columnLabel ) ) {
                return i + 1;
            }
        }
        throw new SQLException( "There is no column " + columnLabel );
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
        metaData.setColumnCount( columns.length );
        for( int i = 0; i < columns.length; i++ ) {
            int type = i < columnTypes.length ? columnTypes[i] : Types.JAVA_OBJECT;
            metaData.setColumnName( i + 1, columns[i] );
            metaData.setColumnLabel( i + 1, columns[i] );
            metaData.setColumnType( i + 1, type );
            metaData.setColumnTypeName( i + 1, JDBCType.valueOf( type ).getName() );
            metaData.setNullable( i + 1, ResultSetMetaData.columnNullableUnknown );
        }
        return metaData;
    }

    /**
     * Moves the cursor to a row.
     * @param index the index in the list; it is limited to -1 (before the first row) and the size (after the last)
     * @return whether the cursor is on a row
     */
    private boolean moveTo( int index ) throws SQLException {
        if( closed ) {
            throw new SQLException( "The result set is closed" );
        }
        row = Math.max( -1, Math.min( index, values.size() ) );
        return row >= 0 && row < values.size();
    }

    @Override
    public boolean next() throws SQLException {
        return moveTo( row + 1 );
    }

    @Override
    public boolean previous() throws SQLException {
        return moveTo( row - 1 );
    }

    @Override
    public boolean first() throws SQLException {
        return moveTo( 0 );
    }

    @Override
    public boolean last() throws SQLException {
        return moveTo( values.size() - 1 );
    }

    @Override
    public void beforeFirst() throws SQLException {
        moveTo( -1 );
    }

    @Override
    public void afterLast() throws SQLException {
        moveTo( values.size() );
    }

    @Override
    public boolean absolute( int rowNumber ) throws SQLException {
        return moveTo( rowNumber >= 0 ? rowNumber - 1 : values.size() + rowNumber );
    }

    @Override
    public boolean relative( int rows ) throws SQLException {
        return moveTo( row + rows );
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        return row < 0 && !values.isEmpty();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return row >= values.size() && !values.isEmpty();
    }

    @Override
    public boolean isFirst() throws SQLException {
        return row == 0 && !values.isEmpty();
    }

    @Override
    public boolean isLast() throws SQLException {
        return row >= 0 && row == values.size() - 1;
    }

    @Override
    public int getRow() throws SQLException {
        return row >= 0 && row < values.size() ? row + 1 : 0;
    }

    @Override
    public int getType() throws SQLException {
        return TYPE_SCROLL_INSENSITIVE;
    }

    @Override
    public void setFetchDirection( int direction ) throws SQLException {
        // the rows are in memory, any direction is served
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return FETCH_FORWARD;
    }

    @Override
    public void setFetchSize( int rows ) throws SQLException {
        fetchSize = rows;
    }

    @Override
    public int getFetchSize() throws SQLException {
        return fetchSize;
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return null;
    }

    @Override
    public void clearWarnings() throws SQLException {
        // no warnings are collected
    }

    @Override
    public String getCursorName() throws SQLException {
        throw new SQLException( "The result set has no named cursor" );
    }

    /**
     * {@inheritDoc}
     * @return null: the rows were not made by a statement
     */
    @Override
    public Statement getStatement() throws SQLException {
        return null;
    }

    @Override
    public int getHoldability() throws SQLException {
        return HOLD_CURSORS_OVER_COMMIT;
    }

    @Override
    public void close() throws SQLException {
        closed = true;
    }

    @Override
    public boolean isClosed() throws SQLException {
        return closed;
    }
}
