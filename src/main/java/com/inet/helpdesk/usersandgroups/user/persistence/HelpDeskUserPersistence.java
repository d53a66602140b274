/*
 * Spreads each account over several tables keyed by its GUID and rebuilds it from them. getColumns
 * decides which field values live in tblUser columns, and read, storeUserAccount and the field
 * search all use that same mapping; every other value goes through typeOf and decode as JSON.
 * Before connectionCreated, each read answers null or empty, and each write fails with
 * IllegalStateException because connect throws. storeUserAccount rewrites the whole account in one
 * transaction and returns it as read back on the same connection, while the other writes run one
 * statement per connection.
 */
package com.inet.helpdesk.usersandgroups.user.persistence;

import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.shared.model.Field;
import com.inet.helpdesk.usersandgroups.HDFieldLocator;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.permissions.Permission;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.persistence.UserPersistence;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores the user accounts of the HelpDesk in its database. An account is a row of tblUser: its
 * numeric user id (UsrID), its GUID, kind, state (geloescht) and times, and the values of the user
 * fields that have a column of the old user data model there (see {@link HDFieldLocator}). The
 * values of all other fields are kept in tblUserValues as JSON, the logins in tblUserLogins, the
 * system permissions in tblUserPermissions and binary data in tblUserBinaryData. Until the
 * connection to the database is created the persistence holds no accounts and refuses to store one.
 */
public class HelpDeskUserPersistence implements UserPersistence {

    private static final String       TABLE_USER = "tblUser";

    /**
     * Null until connectionCreated. It is volatile so that a factory set on one thread is seen on
     * the others, and readers copy it to a local before use.
     */
    private volatile ConnectionFactory connectionFactory;

    /**
     * Run by connectionCreated, if one has been registered, so that the accounts can be read anew
     * once the database is there.
     */
    private volatile Runnable          reloadListener;

    /**
     * Creates the persistence without a database; see {@link #connectionCreated(ConnectionFactory)}.
     */
    public HelpDeskUserPersistence() {
        // the connection comes later
    }

    /**
     * Takes the connection to the database; the accounts stored there are read from now on.
     *
     * @param connectionFactory the factory of the connections to the HelpDesk database
     */
    public void connectionCreated( ConnectionFactory connectionFactory ) {
        // The factory is set before the listener runs, so the listener's reads already reach the
        // database.
        this.connectionFactory = connectionFactory;
        // Copied to a local so that a concurrent setReloadListener cannot change it between the
        // null check and the call.
        Runnable listener = reloadListener;
        if( listener != null ) {
            listener.run();
        }
    }

    @Override
    public void setReloadListener( Runnable listener ) {
        this.reloadListener = listener;
    }

    /**
     * The user fields that have a column in tblUser, by field key: the numeric user id and the fields
     * of the old user data model that have a database column.
     *
     * @return column name by field key
     */
    static Map<String, String> getColumns() {
        // Insertion order matters: storeUserAccount walks the values for the SQL column list and
        // the keys for the parameters, and the two must line up.
        Map<String, String> columns = new LinkedHashMap<>();
        // The user id maps to the column of USERDATA_USERID. storeUserAccount removes it again, so
        // this column is only ever read.
        columns.put( HDUsersAndGroups.FIELD_USER_ID.getKey(), Field.USERDATA_USERID.getKey() );
        for( Field old : Field.values() ) {
            // The user id is already in, and the deleted state and the last modification are left
            // out because read and storeUserAccount handle the state and times through their own
            // fixed columns. Old fields without a column key are skipped.
            if( old.name().startsWith( "USERDATA" ) && old.getKey() != null && old != Field.USERDATA_USERID && old != Field.USERDATA_DELETED
                && old != Field.USERDATA_LASTMODIFIED ) {
                com.inet.usersandgroups.api.Field<?> field = HDFieldLocator.getFieldForOldDbField( old );
                // An old field that maps to no field, or to a field that is not a UserField, gets
                // no entry, so nothing is read from or written to its column.
                if( field instanceof UserField ) {
                    columns.put( field.getKey(), old.getKey() );
                }
            }
        }
        return columns;
    }

    private Connection connect() throws SQLException {
        ConnectionFactory factory = connectionFactory;
        if( factory == null ) {
            // Every database access goes through here. Any write before connectionCreated
            // therefore fails with this exception, which the callers wrap in
            // IllegalStateException.
            throw new SQLException( "There is no connection to the HelpDesk database yet." );
        }
        return factory.getConnection();
    }

    @Override
    public UserAccount getUserAccount( GUID id ) {
        // With no database or no id there is no account, and no error is raised.
        if( connectionFactory == null || id == null ) {
            return null;
        }
        try( Connection con = connect() ) {
            return read( con, id );
        } catch( SQLException e ) {
            throw new IllegalStateException( "Could not read user account " + id, e );
        }
    }

    /**
     * Builds the account from four queries on the given connection: the tblUser row, then the JSON
     * values, the logins in stored order and the permissions. It returns null when tblUser has no
     * row for the GUID, even if rows remain in the other tables.
     */
    private UserAccount read( Connection con, GUID id ) throws SQLException {
        Map<String, String> columns = getColumns();
        Map<String, Object> values = new HashMap<>();
        UserAccountType type;
        boolean active;
        long created;
        long lastAccess;
        long lastModified;
        try( PreparedStatement st = con.prepareStatement( "SELECT * FROM " + TABLE_USER + " WHERE UserGUID = ?" ) ) {
            st.setString( 1, id.toString() );
            try( ResultSet rs = st.executeQuery() ) {
                if( !rs.next() ) {
                    return null;
                }
                for( Map.Entry<String, String> column : columns.entrySet() ) {
                    // NULL columns are left out, so a field whose column is NULL has no value in
                    // the account rather than a null one.
                    Object value = rs.getObject( column.getValue() );
                    if( value != null ) {
                        values.put( column.getKey(), value );
                    }
                }
                // valueOf throws IllegalArgumentException for a stored type that is not one of the
                // enum's names; it is not caught here.
                type = UserAccountType.valueOf( rs.getString( "AccountType" ) );
                // Any non-zero geloescht reads as inactive; storeUserAccount writes 1 for inactive
                // and 0 for active.
                active = rs.getInt( "geloescht" ) == 0;
                created = rs.getLong( "Created" );
                lastAccess = rs.getLong( "LastAccess" );
                lastModified = rs.getLong( "LastModified" );
            }
        }
        try( PreparedStatement st = con.prepareStatement( "SELECT FieldKey, ValueType, FieldValue FROM tblUserValues WHERE UserGUID = ?" ) ) {
            st.setString( 1, id.toString() );
            try( ResultSet rs = st.executeQuery() ) {
                while( rs.next() ) {
                    // These values are put after the column values, so a key found in both places
                    // takes the tblUserValues value; storeUserAccount never writes a column key
                    // there.
                    values.put( rs.getString( 1 ), decode( rs.getString( 2 ), rs.getString( 3 ) ) );
                }
            }
        }
        List<LoginSettings> logins = new ArrayList<>();
        // ORDER BY Position gives the logins back in the order storeUserAccount numbered them: 0,
        // 1, 2 and so on.
        try( PreparedStatement st = con.prepareStatement( "SELECT LoginSource, LoginID, Password FROM tblUserLogins WHERE UserGUID = ? ORDER BY Position" ) ) {
            st.setString( 1, id.toString() );
            try( ResultSet rs = st.executeQuery() ) {
                while( rs.next() ) {
                    logins.add( new LoginSettings( rs.getString( 1 ), rs.getString( 2 ), rs.getString( 3 ) ) );
                }
            }
        }
        Set<Permission> permissions = new HashSet<>();
        try( PreparedStatement st = con.prepareStatement( "SELECT Permission FROM tblUserPermissions WHERE UserGUID = ?" ) ) {
            st.setString( 1, id.toString() );
            try( ResultSet rs = st.executeQuery() ) {
                while( rs.next() ) {
                    // Each stored key is matched against the known Permission keys, and a key that
                    // matches none is not added to the account.
                    for( Permission permission : Permission.values() ) {
                        if( permission.getKey().equals( rs.getString( 1 ) ) ) {
                            permissions.add( permission );
                        }
                    }
                }
            }
        }
        return UserAccount.create( id, type, active, created, lastAccess, lastModified, values, logins, permissions );
    }

    @Override
    public Iterator<GUID> getIteratorOverAllUserAccountIDs() {
        // Before the connection exists this is an empty iterator rather than an error.
        if( connectionFactory == null ) {
            return new ArrayList<GUID>().iterator();
        }
        // Ordered by the numeric user id. The whole id list is loaded first, so the iterator holds
        // no connection open.
        return queryIDs( "SELECT UserGUID FROM " + TABLE_USER + " ORDER BY UsrID" ).iterator();
    }

    @Override
    public List<GUID> getUserAccountIDs( LoginSettings login ) {
        if( connectionFactory == null ) {
            return new ArrayList<>();
        }
        // Every GUID that has a login with this source and login id is returned, so the list can
        // have more than one entry or none.
        return queryIDs( "SELECT UserGUID FROM tblUserLogins WHERE LoginSource = ? AND LoginID = ?", login.getLoginSource(), login.getLoginID() );
    }

    /**
     * @param fields user fields
     * @return the ids of the accounts that have a value for at least one of the fields
     */
    public Iterator<GUID> getIteratorOverIDsOfUserAccountWithValuesForSpecifiedFields( List<UserField<?>> fields ) {
        // The LinkedHashSet drops an account that is found through several fields and keeps the
        // order in which accounts were first found.
        Set<GUID> ids = new LinkedHashSet<>();
        if( connectionFactory == null ) {
            return ids.iterator();
        }
        Map<String, String> columns = getColumns();
        for( UserField<?> field : fields ) {
            String column = columns.get( field.getKey() );
            // A field with a tblUser column counts as set when that column is not NULL; any other
            // field counts as set when a tblUserValues row with its key exists. Example: fields A
            // (column) and B (no column) run one query each, and their GUIDs are merged.
            if( column != null ) {
                ids.addAll( queryIDs( "SELECT UserGUID FROM " + TABLE_USER + " WHERE " + column + " IS NOT NULL" ) );
            } else {
                ids.addAll( queryIDs( "SELECT UserGUID FROM tblUserValues WHERE FieldKey = ?", field.getKey() ) );
            }
        }
        return ids.iterator();
    }

    /**
     * Runs one query on its own connection, binding each param as a string at positions 1, 2 and
     * so on. The first result column must hold a GUID string.
     */
    private List<GUID> queryIDs( String sql, String... params ) {
        List<GUID> ids = new ArrayList<>();
        try( Connection con = connect(); PreparedStatement st = con.prepareStatement( sql ) ) {
            for( int i = 0; i < params.length; i++ ) {
                st.setString( i + 1, params[i] );
            }
            try( ResultSet rs = st.executeQuery() ) {
                while( rs.next() ) {
                    ids.add( new GUID( rs.getString( 1 ) ) );
                }
            }
        } catch( SQLException e ) {
            throw new IllegalStateException( "Could not read user accounts", e );
        }
        return ids;
    }

    @Override
    public UserAccount storeUserAccount( UserAccount account ) {
        String guid = account.getID().toString();
        Map<String, String> columns = getColumns();
        // With the user id removed it is neither set nor inserted. The explicit check before the
        // tblUserValues insert also keeps it out of that table.
        columns.remove( HDUsersAndGroups.FIELD_USER_ID.getKey() );
        try( Connection con = connect() ) {
            // Everything up to the read-back runs in one transaction, so a failure leaves the
            // earlier rows of the account as they were.
            con.setAutoCommit( false );
            try {
                boolean exists;
                // Whether the GUID already has a row decides between UPDATE and INSERT.
                try( PreparedStatement st = con.prepareStatement( "SELECT UsrID FROM " + TABLE_USER + " WHERE UserGUID = ?" ) ) {
                    st.setString( 1, guid );
                    try( ResultSet rs = st.executeQuery() ) {
                        exists = rs.next();
                    }
                }
                // Both statements list the five fixed columns, then the field columns in map
                // order, then UserGUID last. Example with columns c1 and c2: "UPDATE tblUser SET
                // AccountType = ?, geloescht = ?, Created = ?, LastAccess = ?, LastModified = ?,
                // c1 = ?, c2 = ? WHERE UserGUID = ?".
                StringBuilder sql = new StringBuilder();
                if( exists ) {
                    sql.append( "UPDATE " ).append( TABLE_USER ).append( " SET AccountType = ?, geloescht = ?, Created = ?, LastAccess = ?, LastModified = ?" );
                    for( String column : columns.values() ) {
                        sql.append( ", " ).append( column ).append( " = ?" );
                    }
                    sql.append( " WHERE UserGUID = ?" );
                } else {
                    sql.append( "INSERT INTO " ).append( TABLE_USER ).append( " (AccountType, geloescht, Created, LastAccess, LastModified" );
                    for( String column : columns.values() ) {
                        sql.append( ", " ).append( column );
                    }
                    sql.append( ", UserGUID) VALUES (?, ?, ?, ?, ?" );
                    for( int i = 0; i < columns.size(); i++ ) {
                        sql.append( ", ?" );
                    }
                    sql.append( ", ?)" );
                }
                try( PreparedStatement st = con.prepareStatement( sql.toString() ) ) {
                    // Parameter positions fit both statements: 1 to 5 take the fixed values, then
                    // one position per column follows in map order, and the GUID comes last. With
                    // two columns, positions 6 and 7 take their values and position 8 takes the
                    // GUID.
                    int i = 1;
                    st.setString( i++, account.getAccountType().name() );
                    // 0 marks an active account and 1 an inactive one, matching the check in read.
                    st.setInt( i++, account.isActive() ? 0 : 1 );
                    st.setLong( i++, account.getCreationTime() );
                    st.setLong( i++, account.getLastAccess() );
                    st.setLong( i++, account.getLastModified() );
                    for( String key : columns.keySet() ) {
                        // A field with no value is bound as null.
                        st.setObject( i++, account.getFieldValues().get( key ) );
                    }
                    st.setString( i, guid );
                    st.executeUpdate();
                }
                // The three dependent tables are cleared and refilled, so the stored values,
                // logins and permissions end up equal to those of the account. Binary data is not
                // touched.
                for( String table : new String[] { "tblUserValues", "tblUserLogins", "tblUserPermissions" } ) {
                    try( PreparedStatement st = con.prepareStatement( "DELETE FROM " + table + " WHERE UserGUID = ?" ) ) {
                        st.setString( 1, guid );
                        st.executeUpdate();
                    }
                }
                try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblUserValues (UserGUID, FieldKey, ValueType, FieldValue) VALUES (?, ?, ?, ?)" ) ) {
                    for( Map.Entry<String, Object> entry : account.getFieldValues().entrySet() ) {
                        // Only values without a tblUser column are stored here, each with its type
                        // name from typeOf and its JSON.
                        if( !columns.containsKey( entry.getKey() ) && !HDUsersAndGroups.FIELD_USER_ID.getKey().equals( entry.getKey() ) ) {
                            st.setString( 1, guid );
                            st.setString( 2, entry.getKey() );
                            st.setString( 3, typeOf( entry.getValue() ) );
                            st.setString( 4, new Json().toJson( entry.getValue() ) );
                            st.executeUpdate();
                        }
                    }
                }
                try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblUserLogins (UserGUID, Position, LoginSource, LoginID, Password) VALUES (?, ?, ?, ?, ?)" ) ) {
                    int position = 0;
                    for( LoginSettings login : account.getLoginSettings() ) {
                        st.setString( 1, guid );
                        // Positions start at 0 and follow the account's login order, which read
                        // restores with ORDER BY Position.
                        st.setInt( 2, position++ );
                        st.setString( 3, login.getLoginSource() );
                        st.setString( 4, login.getLoginID() );
                        st.setString( 5, login.getPassword() );
                        st.executeUpdate();
                    }
                }
                try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblUserPermissions (UserGUID, Permission) VALUES (?, ?)" ) ) {
                    for( Permission permission : account.getPermissions() ) {
                        st.setString( 1, guid );
                        st.setString( 2, permission.getKey() );
                        st.executeUpdate();
                    }
                }
                // The account is read back on the same connection before the commit, so it sees
                // the uncommitted rows and includes what the database itself holds, such as the
                // UsrID column, which is never written.
                UserAccount stored = read( con, account.getID() );
                con.commit();
                return stored;
            } catch( SQLException | RuntimeException e ) {
                // Any SQL or runtime failure rolls back every change of this call and is rethrown;
                // the outer catch wraps only SQLException.
                con.rollback();
                throw e;
            } finally {
                // Auto-commit is switched back on before the connection is closed, after both
                // success and failure.
                con.setAutoCommit( true );
            }
        } catch( SQLException e ) {
            throw new IllegalStateException( "Could not store user account " + guid, e );
        }
    }

    @Override
    public void deleteUserAccount( GUID id ) {
        // Dependent rows go first and the tblUser row last. Each statement runs on its own
        // connection, and before connectionCreated the first one already fails.
        update( "DELETE FROM tblUserBinaryData WHERE UserGUID = ?", id.toString() );
        update( "DELETE FROM tblUserPermissions WHERE UserGUID = ?", id.toString() );
        update( "DELETE FROM tblUserLogins WHERE UserGUID = ?", id.toString() );
        update( "DELETE FROM tblUserValues WHERE UserGUID = ?", id.toString() );
        update( "DELETE FROM " + TABLE_USER + " WHERE UserGUID = ?", id.toString() );
    }

    /**
     * Works like queryIDs but binds with setObject, so strings and byte arrays can both be passed.
     */
    private void update( String sql, Object... params ) {
        try( Connection con = connect(); PreparedStatement st = con.prepareStatement( sql ) ) {
            for( int i = 0; i < params.length; i++ ) {
                st.setObject( i + 1, params[i] );
            }
            st.executeUpdate();
        } catch( SQLException e ) {
            throw new IllegalStateException( "Could not write user data", e );
        }
    }

    @Override
    public InputStream getBinaryData( GUID id, BinaryDataKey key ) {
        if( connectionFactory == null ) {
            return null;
        }
        try( Connection con = connect();
                        PreparedStatement st = con.prepareStatement( "SELECT Data FROM tblUserBinaryData WHERE UserGUID = ? AND DataKey = ?" ) ) {
            st.setString( 1, id.toString() );
            st.setString( 2, key.getKey() );
            try( ResultSet rs = st.executeQuery() ) {
                // The bytes are read whole into memory, so the returned stream stays readable
                // after the connection is closed. The result is null when no row has this key.
                return rs.next() ? new ByteArrayInputStream( rs.getBytes( 1 ) ) : null;
            }
        } catch( SQLException e ) {
            throw new IllegalStateException( "Could not read binary data of user account " + id, e );
        }
    }

    @Override
    public void storeBinaryData( GUID id, BinaryDataKey key, byte[] data ) {
        // Deleting first leaves at most one row per account and key, replacing any earlier data.
        deleteBinaryData( id, key );
        update( "INSERT INTO tblUserBinaryData (UserGUID, DataKey, Data) VALUES (?, ?, ?)", id.toString(), key.getKey(), data );
    }

    @Override
    public void deleteBinaryData( GUID id, BinaryDataKey key ) {
        update( "DELETE FROM tblUserBinaryData WHERE UserGUID = ? AND DataKey = ?", id.toString(), key.getKey() );
    }

    @Override
    public List<BinaryDataKey> getBinaryDataKeys( GUID id ) {
        List<BinaryDataKey> keys = new ArrayList<>();
        // Before the connection exists, an account has no keys.
        if( connectionFactory == null ) {
            return keys;
        }
        try( Connection con = connect(); PreparedStatement st = con.prepareStatement( "SELECT DataKey FROM tblUserBinaryData WHERE UserGUID = ?" ) ) {
            st.setString( 1, id.toString() );
            try( ResultSet rs = st.executeQuery() ) {
                while( rs.next() ) {
                    keys.add( new BinaryDataKey( rs.getString( 1 ) ) );
                }
            }
        } catch( SQLException e ) {
            throw new IllegalStateException( "Could not read binary data of user account " + id, e );
        }
        return keys;
    }

    @Override
    public Iterator<GUID> getIteratorOverUserAccountIDs( BinaryDataKey key ) {
        if( connectionFactory == null ) {
            return new ArrayList<GUID>().iterator();
        }
        // The whole GUID list is loaded before iteration, as in getIteratorOverAllUserAccountIDs.
        return queryIDs( "SELECT UserGUID FROM tblUserBinaryData WHERE DataKey = ?", key.getKey() ).iterator();
    }

    /**
     * The type of a value as stored beside its JSON: the class name, for a set or list "set:" or
     * "list:" and the class of its elements.
     */
    private static String typeOf( Object value ) {
        if( value instanceof Collection ) {
            Collection<?> collection = (Collection<?>)value;
            // The class of the first element stands for all the elements, and an empty collection
            // is typed as String. Example: a HashSet of Integer gives "set:java.lang.Integer", and
            // an empty list gives "list:java.lang.String".
            String element = collection.isEmpty() ? String.class.getName() : collection.iterator().next().getClass().getName();
            return ( value instanceof Set ? "set:" : "list:" ) + element;
        }
        // A plain value gets its class name alone, for example java.lang.String.
        return value.getClass().getName();
    }

    private static Object decode( String type, String json ) throws SQLException {
        try {
            if( type.startsWith( "set:" ) ) {
                // substring(4) drops "set:", so "set:java.lang.Integer" reads the JSON as a list
                // of Integer. It is returned as a HashSet, whatever set class was stored.
                Collection<?> values = new Json().fromJson( json, List.class, Class.forName( type.substring( 4 ) ) );
                return new HashSet<>( values );
            }
            if( type.startsWith( "list:" ) ) {
                // substring(5) drops "list:", and the result is always an ArrayList.
                return new ArrayList<>( (Collection<?>)new Json().fromJson( json, List.class, Class.forName( type.substring( 5 ) ) ) );
            }
            return new Json().fromJson( json, Class.forName( type ) );
        } catch( ClassNotFoundException e ) {
            // An unknown class becomes an SQLException, which getUserAccount and storeUserAccount
            // wrap in IllegalStateException.
            throw new SQLException( "Unknown type of a user value: " + type, e );
        }
    }
}
