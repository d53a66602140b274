/*
 * Implements the JDBC ResultSet interface in read-only form and reduces its many getters to a few
 * that a concrete subclass must supply: getObject(int), getObject(int, Class), findColumn, and the
 * cursor and meta data methods. Typed getters by index ask getObject(int, Class) for a boxed or
 * object type, and the primitive getters turn SQL NULL into 0 or false. Stream and reader getters
 * wrap the string or byte value in memory. Getters by label look up the index with findColumn on
 * each call. The static convert method, helped by parseTimestamp, holds the conversion rules a
 * subclass can apply inside getObject(int, Class); all update, insert and delete calls throw, and
 * calendar and type map arguments are ignored.
 */
package com.inet.helpdesk.shared.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Date;
import java.sql.NClob;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.SQLXML;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;

/**
 * The common part of the server's own read-only result sets. Every getter by column label goes to the getter by
 * column index, every typed getter by index reads {@link #getObject(int, Class)}, and every change of the rows is
 * refused. A subclass gives the cursor, the values, the columns and their meta data.
 */
public abstract class ReadOnlyResultSet implements ResultSet {

    /**
     * @return the exception for a change of the rows
     */
    protected static SQLException readOnly() {
        // Each call builds a new exception. Because SQLFeatureNotSupportedException extends
        // SQLException, callers can catch it as either type and tell a refused change apart from
        // other SQL errors.
        return new SQLFeatureNotSupportedException( "The result set is read only" );
    }

    /**
     * Converts a value of a row to the type a getter asks for: numbers, strings and booleans into each other,
     * dates and times into each other, strings and bytes (UTF-8) into each other.
     * @param <T> the type asked for
     * @param value the value, null for SQL NULL
     * @param type the class asked for
     * @return the value as that type, null for null
     * @throws SQLException if the value can not be converted to the type
     */
    protected static <T> T convert( Object value, Class<T> type ) throws SQLException {
        // Null passes through for every target type, because Class.cast(null) returns null. A
        // value that is already an instance of the target comes back unchanged, so an Integer
        // asked for as Number or Object is not converted.
        if( value == null || type.isInstance( value ) ) {
            return type.cast( value );
        }
        try {
            if( type == String.class ) {
                // Any value can become a String. A byte array is decoded as UTF-8 rather than
                // passed to toString, which would only give the array's identity text. Other
                // values use toString, so a BigDecimal 1.50 gives "1.50" and a Timestamp gives its
                // JDBC escape text.
                return type.cast( value instanceof byte[] ? new String( (byte[])value, StandardCharsets.UTF_8 ) : value.toString() );
            }
            // Only strings turn into byte arrays here. A number or date asked for as byte[]
            // matches no later branch and ends in the exception at the end.
            if( type == byte[].class && value instanceof String ) {
                return type.cast( ( (String)value ).getBytes( StandardCharsets.UTF_8 ) );
            }
            // Because && binds tighter than ||, this branch takes any java.util.Date value, or a
            // String when the target is a date class. A date value asked for as a number therefore
            // skips the numeric branch below and ends in the closing exception.
            if( value instanceof java.util.Date || value instanceof String && java.util.Date.class.isAssignableFrom( type ) ) {
                // Both kinds of input are first reduced to a Timestamp: a date through its
                // millisecond value, a string through parseTimestamp. The three target classes are
                // then built from that one value.
                Timestamp time = value instanceof java.util.Date ? new Timestamp( ( (java.util.Date)value ).getTime() ) : parseTimestamp( (String)value );
                // Only Timestamp, java.sql.Date and java.sql.Time are built here. Any other date
                // class asked for with a String value leaves the branch without a result and
                // reaches the closing exception.
                if( type == Timestamp.class ) {
                    return type.cast( time );
                } else if( type == Date.class ) {
                    // The java.sql.Date keeps the full millisecond value, including any time of
                    // day from the source.
                    return type.cast( new Date( time.getTime() ) );
                } else if( type == Time.class ) {
                    return type.cast( new Time( time.getTime() ) );
                }
            } else if( value instanceof Number || value instanceof String || value instanceof Boolean ) {
                // A string that is not made of digits, dots and an optional leading minus is read
                // as a boolean word. Boolean.valueOf is true only for "true" in any letter case,
                // so "yes" gives false rather than an error. Numeric strings such as "0" or "2" go
                // on to the number path instead and give false and true.
                if( type == Boolean.class && value instanceof String && !( (String)value ).trim().matches( "-?[0-9.]+" ) ) {
                    return type.cast( Boolean.valueOf( ( (String)value ).trim() ) );
                }
                // Booleans become 1 or 0; every other value is parsed from its trimmed text as an
                // exact decimal, so "12.7" stays 12.7. Text BigDecimal cannot read, such as "abc",
                // "1.2.3" or the "NaN" of a Double, throws NumberFormatException, an
                // IllegalArgumentException, which is caught below.
                BigDecimal number = value instanceof Boolean ? ( (Boolean)value ? BigDecimal.ONE : BigDecimal.ZERO ) : new BigDecimal( value.toString().trim() );
                // The narrowing calls drop the fraction and keep only the low bits on overflow.
                // For example, "12.7" as Integer gives 12, 3000000000 as Integer gives
                // -1294967296, and 300 as Byte gives 44. As Boolean, any nonzero number is true,
                // so 0.0 is false and -1 is true. An unlisted target type yields null here.
                Object converted = type == Integer.class ? Integer.valueOf( number.intValue() )
                                : type == Long.class ? Long.valueOf( number.longValue() )
                                : type == Short.class ? Short.valueOf( number.shortValue() )
                                : type == Byte.class ? Byte.valueOf( number.byteValue() )
                                : type == Double.class ? Double.valueOf( number.doubleValue() )
                                : type == Float.class ? Float.valueOf( number.floatValue() )
                                : type == BigDecimal.class ? number
                                : type == Boolean.class ? Boolean.valueOf( number.signum() != 0 ) : null;
                // A null here means the target is not a number or boolean class, for example Blob.
                // The value then falls through to the closing exception.
                if( converted != null ) {
                    return type.cast( converted );
                }
            }
        } catch( IllegalArgumentException e ) {
            // This catches NumberFormatException from BigDecimal, and the IllegalArgumentException
            // that Timestamp.valueOf, Date.valueOf and Time.valueOf throw on badly formed text.
            // The original exception is kept as the cause.
            throw new SQLException( "The value '" + value + "' is no " + type.getSimpleName(), e );
        }
        // Reached only when no branch produced a result, for example a number asked for as byte[]
        // or Blob. The value cannot be null here, since null returned at the top.
        throw new SQLException( "A " + value.getClass().getSimpleName() + " can not be read as " + type.getSimpleName() );
    }

    /**
     * Text is read as one of three JDBC escape forms. With a space it is a full "yyyy-[m]m-[d]d
     * hh:mm:ss[.f...]" timestamp. Without a space, a colon means a time "hh:mm:ss", placed on the
     * base date of Time.valueOf; otherwise it is a date "yyyy-[m]m-[d]d" at local midnight.
     */
    private static Timestamp parseTimestamp( String value ) {
        String text = value.trim();
        if( text.indexOf( ' ' ) >= 0 ) {
            return Timestamp.valueOf( text );
        }
        return new Timestamp( text.indexOf( ':' ) >= 0 ? Time.valueOf( text ).getTime() : Date.valueOf( text ).getTime() );
    }

    /**
     * Lets each primitive getter map SQL NULL to a zero of its own boxed type before unboxing.
     * Without it, a null would throw NullPointerException on unboxing instead of giving the JDBC
     * default of 0.
     */
    private static <N extends Number> N orZero( N value, N zero ) {
        return value == null ? zero : value;
    }

    @Override
    public String getString( int columnIndex ) throws SQLException {
        // The stream and reader getters below build on this result, so they follow the same String
        // conversion rules.
        return getObject( columnIndex, String.class );
    }

    @Override
    public String getNString( int columnIndex ) throws SQLException {
        // Java strings are already Unicode, so the national character variants return the same
        // values as the plain ones.
        return getString( columnIndex );
    }

    @Override
    public boolean getBoolean( int columnIndex ) throws SQLException {
        // Boolean.TRUE.equals gives false for both SQL NULL and a false value, so a primitive
        // false cannot tell them apart.
        return Boolean.TRUE.equals( getObject( columnIndex, Boolean.class ) );
    }

    @Override
    public byte getByte( int columnIndex ) throws SQLException {
        // The literal casts make the zero a Byte, so orZero resolves N to Byte. The short, int,
        // long, float and double getters below follow the same pattern with their own zero.
        return orZero( getObject( columnIndex, Byte.class ), (byte)0 );
    }

    @Override
    public short getShort( int columnIndex ) throws SQLException {
        return orZero( getObject( columnIndex, Short.class ), (short)0 );
    }

    @Override
    public int getInt( int columnIndex ) throws SQLException {
        return orZero( getObject( columnIndex, Integer.class ), 0 );
    }

    @Override
    public long getLong( int columnIndex ) throws SQLException {
        return orZero( getObject( columnIndex, Long.class ), 0L );
    }

    @Override
    public float getFloat( int columnIndex ) throws SQLException {
        return orZero( getObject( columnIndex, Float.class ), 0f );
    }

    @Override
    public double getDouble( int columnIndex ) throws SQLException {
        return orZero( getObject( columnIndex, Double.class ), 0d );
    }

    @Override
    public BigDecimal getBigDecimal( int columnIndex ) throws SQLException {
        // Unlike the primitive getters, this returns null for SQL NULL.
        return getObject( columnIndex, BigDecimal.class );
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal( int columnIndex, int scale ) throws SQLException {
        BigDecimal value = getBigDecimal( columnIndex );
        // HALF_UP rounds 2.345 to 2.35 and 2.344 to 2.34 at scale 2. A larger scale pads with
        // zeros, so 1.5 at scale 3 becomes 1.500.
        return value == null ? null : value.setScale( scale, RoundingMode.HALF_UP );
    }

    @Override
    public byte[] getBytes( int columnIndex ) throws SQLException {
        // A String value comes back as its UTF-8 bytes, through convert's rules when the subclass
        // uses them.
        return getObject( columnIndex, byte[].class );
    }

    @Override
    public Date getDate( int columnIndex ) throws SQLException {
        return getObject( columnIndex, Date.class );
    }

    /**
     * {@inheritDoc} The values are points in time already, so the calendar is not needed.
     */
    @Override
    public Date getDate( int columnIndex, Calendar cal ) throws SQLException {
        return getDate( columnIndex );
    }

    @Override
    public Time getTime( int columnIndex ) throws SQLException {
        return getObject( columnIndex, Time.class );
    }

    /**
     * {@inheritDoc} The values are points in time already, so the calendar is not needed.
     */
    @Override
    public Time getTime( int columnIndex, Calendar cal ) throws SQLException {
        return getTime( columnIndex );
    }

    @Override
    public Timestamp getTimestamp( int columnIndex ) throws SQLException {
        return getObject( columnIndex, Timestamp.class );
    }

    /**
     * {@inheritDoc} The values are points in time already, so the calendar is not needed.
     */
    @Override
    public Timestamp getTimestamp( int columnIndex, Calendar cal ) throws SQLException {
        return getTimestamp( columnIndex );
    }

    @Override
    public InputStream getAsciiStream( int columnIndex ) throws SQLException {
        String value = getString( columnIndex );
        // String.getBytes with US_ASCII replaces each character outside ASCII with '?'. For
        // example, "Müller" gives six bytes with '?' in place of the ü. The whole value is held in
        // memory.
        return value == null ? null : new ByteArrayInputStream( value.getBytes( StandardCharsets.US_ASCII ) );
    }

    @Deprecated
    @Override
    public InputStream getUnicodeStream( int columnIndex ) throws SQLException {
        String value = getString( columnIndex );
        // UTF-16BE gives two bytes per character with no byte order mark, so "A" becomes the bytes
        // 0x00 0x41.
        return value == null ? null : new ByteArrayInputStream( value.getBytes( StandardCharsets.UTF_16BE ) );
    }

    @Override
    public InputStream getBinaryStream( int columnIndex ) throws SQLException {
        byte[] value = getBytes( columnIndex );
        // The stream works over the bytes from getBytes, so a String value arrives as its UTF-8
        // encoding.
        return value == null ? null : new ByteArrayInputStream( value );
    }

    @Override
    public Reader getCharacterStream( int columnIndex ) throws SQLException {
        String value = getString( columnIndex );
        // The reader works over the complete string in memory; nothing is streamed from a source.
        return value == null ? null : new StringReader( value );
    }

    @Override
    public Reader getNCharacterStream( int columnIndex ) throws SQLException {
        return getCharacterStream( columnIndex );
    }

    /**
     * {@inheritDoc} The values have no user-defined SQL types, so the map is not needed.
     */
    @Override
    public Object getObject( int columnIndex, Map<String, Class<?>> map ) throws SQLException {
        return getObject( columnIndex );
    }

    @Override
    public Ref getRef( int columnIndex ) throws SQLException {
        // These object getters have no conversion of their own. They return whatever
        // getObject(int, Class) gives for the interface type, so with convert's rules a value that
        // is not already such an instance ends in an SQLException.
        return getObject( columnIndex, Ref.class );
    }

    @Override
    public Blob getBlob( int columnIndex ) throws SQLException {
        return getObject( columnIndex, Blob.class );
    }

    @Override
    public Clob getClob( int columnIndex ) throws SQLException {
        return getObject( columnIndex, Clob.class );
    }

    @Override
    public NClob getNClob( int columnIndex ) throws SQLException {
        return getObject( columnIndex, NClob.class );
    }

    @Override
    public Array getArray( int columnIndex ) throws SQLException {
        return getObject( columnIndex, Array.class );
    }

    @Override
    public URL getURL( int columnIndex ) throws SQLException {
        return getObject( columnIndex, URL.class );
    }

    @Override
    public RowId getRowId( int columnIndex ) throws SQLException {
        return getObject( columnIndex, RowId.class );
    }

    @Override
    public SQLXML getSQLXML( int columnIndex ) throws SQLException {
        return getObject( columnIndex, SQLXML.class );
    }

    @Override
    public <T> T getObject( String columnLabel, Class<T> type ) throws SQLException {
        // Every getter by label calls findColumn on each call, with no cache here. How an unknown
        // label is handled is up to the subclass's findColumn.
        return getObject( findColumn( columnLabel ), type );
    }

    @Override
    public Array getArray( String columnLabel ) throws SQLException {
        return getArray( findColumn( columnLabel ) );
    }

    @Override
    public InputStream getAsciiStream( String columnLabel ) throws SQLException {
        return getAsciiStream( findColumn( columnLabel ) );
    }

    @Override
    public BigDecimal getBigDecimal( String columnLabel ) throws SQLException {
        return getBigDecimal( findColumn( columnLabel ) );
    }

    @Deprecated
    @Override
    public BigDecimal getBigDecimal( String columnLabel, int scale ) throws SQLException {
        return getBigDecimal( findColumn( columnLabel ), scale );
    }

    @Override
    public InputStream getBinaryStream( String columnLabel ) throws SQLException {
        return getBinaryStream( findColumn( columnLabel ) );
    }

    @Override
    public Blob getBlob( String columnLabel ) throws SQLException {
        return getBlob( findColumn( columnLabel ) );
    }

    @Override
    public boolean getBoolean( String columnLabel ) throws SQLException {
        return getBoolean( findColumn( columnLabel ) );
    }

    @Override
    public byte getByte( String columnLabel ) throws SQLException {
        return getByte( findColumn( columnLabel ) );
    }

    @Override
    public byte[] getBytes( String columnLabel ) throws SQLException {
        return getBytes( findColumn( columnLabel ) );
    }

    @Override
    public Reader getCharacterStream( String columnLabel ) throws SQLException {
        return getCharacterStream( findColumn( columnLabel ) );
    }

    @Override
    public Clob getClob( String columnLabel ) throws SQLException {
        return getClob( findColumn( columnLabel ) );
    }

    @Override
    public Date getDate( String columnLabel ) throws SQLException {
        return getDate( findColumn( columnLabel ) );
    }

    @Override
    public Date getDate( String columnLabel, Calendar cal ) throws SQLException {
        return getDate( findColumn( columnLabel ), cal );
    }

    @Override
    public double getDouble( String columnLabel ) throws SQLException {
        return getDouble( findColumn( columnLabel ) );
    }

    @Override
    public float getFloat( String columnLabel ) throws SQLException {
        return getFloat( findColumn( columnLabel ) );
    }

    @Override
    public int getInt( String columnLabel ) throws SQLException {
        return getInt( findColumn( columnLabel ) );
    }

    @Override
    public long getLong( String columnLabel ) throws SQLException {
        return getLong( findColumn( columnLabel ) );
    }

    @Override
    public Reader getNCharacterStream( String columnLabel ) throws SQLException {
        return getNCharacterStream( findColumn( columnLabel ) );
    }

    @Override
    public NClob getNClob( String columnLabel ) throws SQLException {
        return getNClob( findColumn( columnLabel ) );
    }

    @Override
    public String getNString( String columnLabel ) throws SQLException {
        return getNString( findColumn( columnLabel ) );
    }

    @Override
    public Object getObject( String columnLabel ) throws SQLException {
        return getObject( findColumn( columnLabel ) );
    }

    @Override
    public Object getObject( String columnLabel, Map<String, Class<?>> map ) throws SQLException {
        return getObject( findColumn( columnLabel ), map );
    }

    @Override
    public Ref getRef( String columnLabel ) throws SQLException {
        return getRef( findColumn( columnLabel ) );
    }

    @Override
    public RowId getRowId( String columnLabel ) throws SQLException {
        return getRowId( findColumn( columnLabel ) );
    }

    @Override
    public SQLXML getSQLXML( String columnLabel ) throws SQLException {
        return getSQLXML( findColumn( columnLabel ) );
    }

    @Override
    public short getShort( String columnLabel ) throws SQLException {
        return getShort( findColumn( columnLabel ) );
    }

    @Override
    public String getString( String columnLabel ) throws SQLException {
        return getString( findColumn( columnLabel ) );
    }

    @Override
    public Time getTime( String columnLabel ) throws SQLException {
        return getTime( findColumn( columnLabel ) );
    }

    @Override
    public Time getTime( String columnLabel, Calendar cal ) throws SQLException {
        return getTime( findColumn( columnLabel ), cal );
    }

    @Override
    public Timestamp getTimestamp( String columnLabel ) throws SQLException {
        return getTimestamp( findColumn( columnLabel ) );
    }

    @Override
    public Timestamp getTimestamp( String columnLabel, Calendar cal ) throws SQLException {
        return getTimestamp( findColumn( columnLabel ), cal );
    }

    @Override
    public URL getURL( String columnLabel ) throws SQLException {
        return getURL( findColumn( columnLabel ) );
    }

    @Deprecated
    @Override
    public InputStream getUnicodeStream( String columnLabel ) throws SQLException {
        return getUnicodeStream( findColumn( columnLabel ) );
    }

    @Override
    public void updateArray( String columnLabel, Array x ) throws SQLException {
        // Every update method, by label or by index, throws the same exception from readOnly, so
        // no value of a row can be changed through this class.
        throw readOnly();
    }

    @Override
    public void updateArray( int columnIndex, Array x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream( String columnLabel, InputStream x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream( String columnLabel, InputStream x, int length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream( String columnLabel, InputStream x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream( int columnIndex, InputStream x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream( int columnIndex, InputStream x, int length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateAsciiStream( int columnIndex, InputStream x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBigDecimal( String columnLabel, BigDecimal x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBigDecimal( int columnIndex, BigDecimal x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream( String columnLabel, InputStream x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream( String columnLabel, InputStream x, int length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream( String columnLabel, InputStream x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream( int columnIndex, InputStream x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream( int columnIndex, InputStream x, int length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBinaryStream( int columnIndex, InputStream x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob( String columnLabel, Blob x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob( String columnLabel, InputStream x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob( String columnLabel, InputStream x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob( int columnIndex, Blob x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob( int columnIndex, InputStream x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBlob( int columnIndex, InputStream x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBoolean( String columnLabel, boolean x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBoolean( int columnIndex, boolean x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateByte( String columnLabel, byte x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateByte( int columnIndex, byte x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBytes( String columnLabel, byte[] x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateBytes( int columnIndex, byte[] x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream( String columnLabel, Reader x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream( String columnLabel, Reader x, int length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream( String columnLabel, Reader x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream( int columnIndex, Reader x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream( int columnIndex, Reader x, int length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateCharacterStream( int columnIndex, Reader x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob( String columnLabel, Clob x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob( String columnLabel, Reader x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob( String columnLabel, Reader x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob( int columnIndex, Clob x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob( int columnIndex, Reader x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateClob( int columnIndex, Reader x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDate( String columnLabel, Date x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDate( int columnIndex, Date x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDouble( String columnLabel, double x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateDouble( int columnIndex, double x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateFloat( String columnLabel, float x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateFloat( int columnIndex, float x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateInt( String columnLabel, int x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateInt( int columnIndex, int x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateLong( String columnLabel, long x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateLong( int columnIndex, long x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream( String columnLabel, Reader x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream( String columnLabel, Reader x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream( int columnIndex, Reader x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNCharacterStream( int columnIndex, Reader x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob( String columnLabel, NClob x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob( String columnLabel, Reader x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob( String columnLabel, Reader x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob( int columnIndex, NClob x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob( int columnIndex, Reader x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNClob( int columnIndex, Reader x, long length ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNString( String columnLabel, String x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNString( int columnIndex, String x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNull( String columnLabel ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateNull( int columnIndex ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject( String columnLabel, Object x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject( String columnLabel, Object x, int scaleOrLength ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject( int columnIndex, Object x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateObject( int columnIndex, Object x, int scaleOrLength ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRef( String columnLabel, Ref x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRef( int columnIndex, Ref x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRowId( String columnLabel, RowId x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRowId( int columnIndex, RowId x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateSQLXML( String columnLabel, SQLXML x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateSQLXML( int columnIndex, SQLXML x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateShort( String columnLabel, short x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateShort( int columnIndex, short x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateString( String columnLabel, String x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateString( int columnIndex, String x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTime( String columnLabel, Time x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTime( int columnIndex, Time x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTimestamp( String columnLabel, Timestamp x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateTimestamp( int columnIndex, Timestamp x ) throws SQLException {
        throw readOnly();
    }

    @Override
    public int getConcurrency() throws SQLException {
        // This matches the refusals above: a caller that checks the concurrency first learns that
        // updates are not possible.
        return CONCUR_READ_ONLY;
    }

    @Override
    public boolean rowUpdated() throws SQLException {
        // No row can be changed, inserted or deleted through this class, so the three row state
        // queries answer false.
        return false;
    }

    @Override
    public boolean rowInserted() throws SQLException {
        return false;
    }

    @Override
    public boolean rowDeleted() throws SQLException {
        return false;
    }

    @Override
    public void insertRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void updateRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void deleteRow() throws SQLException {
        throw readOnly();
    }

    @Override
    public void refreshRow() throws SQLException {
        // This has its own message because refreshing is not a change of the rows, but the values
        // cannot be read again from any source.
        throw new SQLFeatureNotSupportedException( "The rows can not be read again" );
    }

    @Override
    public void cancelRowUpdates() throws SQLException {
        throw readOnly();
    }

    @Override
    public void moveToInsertRow() throws SQLException {
        // Since the insert row can never be entered, moveToCurrentRow below has nothing to undo
        // and does nothing.
        throw readOnly();
    }

    /**
     * {@inheritDoc} The cursor is never on the insert row, so it stays where it is.
     */
    @Override
    public void moveToCurrentRow() throws SQLException {
        // never on the insert row
    }

    @Override
    public <T> T unwrap( Class<T> iface ) throws SQLException {
        // No other object is wrapped, so unwrap succeeds only for types this object itself
        // implements, such as ResultSet or its own class. Any other type gets an SQLException
        // naming both classes.
        if( iface.isInstance( this ) ) {
            return iface.cast( this );
        }
        throw new SQLException( getClass().getName() + " is no " + iface.getName() );
    }

    @Override
    public boolean isWrapperFor( Class<?> iface ) throws SQLException {
        // This agrees with unwrap: it is true exactly when unwrap would return this object instead
        // of throwing.
        return iface.isInstance( this );
    }
}
