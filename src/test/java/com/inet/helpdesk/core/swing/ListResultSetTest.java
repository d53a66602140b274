/*
 * Drives a ListResultSet that reads a caller's list of rows through its cursor and typed getters,
 * then chains it with a one-row result set inside a MultiResultSet wrapped by NoUpdateResultSet.
 * The wrapped set reads its parts one after the other, so the first part must be rewound before it
 * is wrapped.
 */
package com.inet.helpdesk.core.swing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.inet.helpdesk.ticketmanager.adapt.NoUpdateResultSet;

import srv.MultiResultSet;

/**
 * A result set over rows in memory returns its rows (also rows added after they were set, as the commands do),
 * converted to the type a getter asks for; the several-part and the read-only result sets read through.
 */
class ListResultSetTest {

    @Test
    void returnsItsRows() throws SQLException {
        ListResultSet rs = new ListResultSet();
        List<Object[]> rows = new ArrayList<>();
        // The list is handed over while still empty and filled below, so the asserts pass only if
        // the result set reads this same list when next() is called.
        rs.setValues( rows );
        rs.setColumns( new String[] { "SetID", "Text" } );
        rs.setColumnTypes( new int[] { Types.INTEGER, Types.VARCHAR } );
        rows.add( new Object[] { 44, "room" } );
        rows.add( new Object[] { "7", null } );

        assertEquals( "Text", rs.getMetaData().getColumnName( 2 ) );
        assertTrue( rs.next() );
        // Lookup by name ignores case, so "setid" finds "SetID", and the Integer 44 comes back as
        // the string "44".
        assertEquals( "44", rs.getString( "setid" ) );
        assertTrue( rs.next() );
        // The stored String "7" is converted to the int 7 because getInt asks for an int.
        assertEquals( 7, rs.getInt( 1 ) );
        assertNull( rs.getString( "Text" ) );
        assertTrue( rs.wasNull() );
        assertFalse( rs.next() );
        // The cursor is past the end here, and last() moves it back onto the second row, so
        // getRow() is 2 because rows count from 1.
        assertTrue( rs.last() && rs.getRow() == 2 );
        assertThrows( SQLException.class, () -> rs.getString( "Beschreibung" ) );

        ListResultSet single = new ListResultSet();
        single.setColumns( new String[] { "Name" } );
        assertFalse( single.setSingleValue( null, false ).next() );
        // The cursor of rs was left on its last row, so without this rewind the wrapped set would
        // skip both of its rows.
        rs.beforeFirst();
        Timestamp time = Timestamp.valueOf( "2024-05-01 10:00:00" );
        MultiResultSet multi = new MultiResultSet( rs, single.setSingleValue( time, true ) );
        multi.setColumns( new String[] { "Name", "Value" } );
        ResultSet both = new NoUpdateResultSet( multi );
        // Two rows come from rs and the third from single, so getTimestamp(1) reads the single
        // value.
        assertTrue( both.next() && both.next() && both.next() );
        assertEquals( time, both.getTimestamp( 1 ) );
        // Reads pass through NoUpdateResultSet, but update calls throw SQLException.
        assertThrows( SQLException.class, () -> both.updateString( 1, "x" ) );
        assertFalse( both.next() );
    }
}
