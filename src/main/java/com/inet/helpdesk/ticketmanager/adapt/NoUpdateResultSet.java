/*
 * Wraps a JDBC ResultSet and forwards cursor movement, value reads through the two getObject
 * forms, metadata, fetch settings, warnings and closing to it, on top of ReadOnlyResultSet. The
 * wrapper keeps no state of its own, so its position, closed flag and warnings are always those of
 * the wrapped set.
 */
package com.inet.helpdesk.ticketmanager.adapt;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.Statement;

import com.inet.helpdesk.shared.util.ReadOnlyResultSet;

/**
 * A result set that reads through to another one and refuses every change of its rows, so that the rows handed to
 * a client can only be read.
 */
public class NoUpdateResultSet extends ReadOnlyResultSet {

    private final ResultSet rs;

    /**
     * @param rs the result set to read; closing this one closes it
     */
    public NoUpdateResultSet( ResultSet rs ) {
        // The set is kept as given, not copied, so any other holder moving its cursor moves this
        // one too.
        this.rs = rs;
    }

    @Override
    public boolean next() throws SQLException {
        return rs.next();
    }

    @Override
    public boolean previous() throws SQLException {
        // On a TYPE_FORWARD_ONLY wrapped set JDBC makes this and the other backward or absolute
        // moves throw SQLException; getType tells which case applies.
        return rs.previous();
    }

    @Override
    public boolean first() throws SQLException {
        return rs.first();
    }

    @Override
    public boolean last() throws SQLException {
        return rs.last();
    }

    @Override
    public void beforeFirst() throws SQLException {
        rs.beforeFirst();
    }

    @Override
    public void afterLast() throws SQLException {
        rs.afterLast();
    }

    @Override
    public boolean absolute( int row ) throws SQLException {
        // Negative rows count from the end, so absolute(-1) is the last row, and absolute(0)
        // places the cursor before the first.
        return rs.absolute( row );
    }

    @Override
    public boolean relative( int rows ) throws SQLException {
        return rs.relative( rows );
    }

    @Override
    public boolean isBeforeFirst() throws SQLException {
        return rs.isBeforeFirst();
    }

    @Override
    public boolean isAfterLast() throws SQLException {
        return rs.isAfterLast();
    }

    @Override
    public boolean isFirst() throws SQLException {
        return rs.isFirst();
    }

    @Override
    public boolean isLast() throws SQLException {
        return rs.isLast();
    }

    @Override
    public int getRow() throws SQLException {
        return rs.getRow();
    }

    @Override
    public Object getObject( int columnIndex ) throws SQLException {
        return rs.getObject( columnIndex );
    }

    @Override
    public <T> T getObject( int columnIndex, Class<T> type ) throws SQLException {
        return rs.getObject( columnIndex, type );
    }

    @Override
    public boolean wasNull() throws SQLException {
        // Reports on the last value read from the wrapped set, which is the one just read through
        // getObject here, as both share a cursor.
        return rs.wasNull();
    }

    @Override
    public int findColumn( String columnLabel ) throws SQLException {
        // Maps a column label to the 1-based index that getObject takes.
        return rs.findColumn( columnLabel );
    }

    @Override
    public ResultSetMetaData getMetaData() throws SQLException {
        return rs.getMetaData();
    }

    @Override
    public int getType() throws SQLException {
        return rs.getType();
    }

    @Override
    public void setFetchDirection( int direction ) throws SQLException {
        rs.setFetchDirection( direction );
    }

    @Override
    public int getFetchDirection() throws SQLException {
        return rs.getFetchDirection();
    }

    @Override
    public void setFetchSize( int rows ) throws SQLException {
        rs.setFetchSize( rows );
    }

    @Override
    public int getFetchSize() throws SQLException {
        return rs.getFetchSize();
    }

    @Override
    public SQLWarning getWarnings() throws SQLException {
        return rs.getWarnings();
    }

    @Override
    public void clearWarnings() throws SQLException {
        rs.clearWarnings();
    }

    @Override
    public String getCursorName() throws SQLException {
        return rs.getCursorName();
    }

    @Override
    public Statement getStatement() throws SQLException {
        return rs.getStatement();
    }

    @Override
    public int getHoldability() throws SQLException {
        return rs.getHoldability();
    }

    @Override
    public void refreshRow() throws SQLException {
        // Reloads the current row's values from the database; it changes no data, so it is
        // forwarded.
        rs.refreshRow();
    }

    @Override
    public void close() throws SQLException {
        // Closing the wrapper closes the wrapped set and releases its database resources; isClosed
        // then reports true.
        rs.close();
    }

    @Override
    public boolean isClosed() throws SQLException {
        return rs.isClosed();
    }
}
