package com.inet.helpdesk.ticketmanager.dao;

import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationLight;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;

/**
 * How the value of a ticket or step attribute or field is kept in its column: the conversion between the value of the
 * model and the value of the database.
 */
enum ColumnType
{
    /** an Integer in an INT column */
    INT,
    /** a Double in a DOUBLE column */
    DOUBLE,
    /** a String in a text column */
    STRING,
    /** a Boolean in an INT column (0 or 1) */
    BOOL,
    /** a Long of milliseconds in a DATETIME column */
    DATE,
    /** the GUID of a user account in an INT column with the numeric user id */
    USER,
    /** the GUID of the group of a resource in an INT column with the numeric resource id */
    RESOURCE,
    /** a {@link TicketAttributeEscalationLight.Value} by its name in a text column */
    ESCALATION_LIGHT;

    /**
     * Reads the value of a column.
     *
     * @param rs the result set on the row
     * @param column the column name
     * @return the value of the model, null for SQL NULL
     * @throws SQLException if the read fails
     */
    Object read( ResultSet rs, String column ) throws SQLException
    {
        switch( this )
        {
            case INT:
            {
                int value = rs.getInt( column );
                return rs.wasNull() ? null : Integer.valueOf( value );
            }
            case DOUBLE:
            {
                double value = rs.getDouble( column );
                return rs.wasNull() ? null : Double.valueOf( value );
            }
            case STRING:
                return rs.getString( column );
            case BOOL:
            {
                int value = rs.getInt( column );
                return rs.wasNull() ? null : Boolean.valueOf( value != 0 );
            }
            case DATE:
            {
                Timestamp value = rs.getTimestamp( column );
                return value == null ? null : Long.valueOf( value.getTime() );
            }
            case USER:
            {
                int value = rs.getInt( column );
                return rs.wasNull() ? null : userGuid( value );
            }
            case RESOURCE:
            {
                int value = rs.getInt( column );
                return rs.wasNull() || value <= 0 ? null : HDUsersAndGroups.getResourceGroupUUID( Integer.valueOf( value ) );
            }
            case ESCALATION_LIGHT:
            {
                String value = rs.getString( column );
                return value == null || value.isEmpty() ? null : TicketAttributeEscalationLight.Value.valueOf( value );
            }
            default:
                throw new IllegalStateException( name() );
        }
    }

    /**
     * Sets the value as a parameter of a statement.
     *
     * @param st the statement
     * @param index the index of the parameter
     * @param value the value of the model, may be null
     * @throws SQLException if the set fails
     */
    void write( PreparedStatement st, int index, Object value ) throws SQLException
    {
        Object dbValue = toDatabase( value );
        if( dbValue == null )
        {
            st.setNull( index, sqlType() );
        }
        else
        {
            st.setObject( index, dbValue, sqlType() );
        }
    }

    /**
     * @param value the value of the model, may be null
     * @return the value of the database, null for SQL NULL
     */
    Object toDatabase( Object value )
    {
        if( value == null )
        {
            return null;
        }
        switch( this )
        {
            case BOOL:
                return Integer.valueOf( ( (Boolean)value ).booleanValue() ? 1 : 0 );
            case DATE:
                return new Timestamp( ( (Long)value ).longValue() );
            case USER:
                return HDUsersAndGroups.getUserID( (GUID)value );
            case RESOURCE:
            {
                UserGroupInfo group = UserGroupManager.getInstance().getGroup( (GUID)value );
                return group == null ? null : group.getValue( HDUsersAndGroups.RES_FIELD_ID );
            }
            case ESCALATION_LIGHT:
                return ( (Enum<?>)value ).name();
            default:
                return value;
        }
    }

    private int sqlType()
    {
        switch( this )
        {
            case DOUBLE:
                return Types.DOUBLE;
            case STRING:
            case ESCALATION_LIGHT:
                return Types.VARCHAR;
            case DATE:
                return Types.TIMESTAMP;
            default:
                return Types.INTEGER;
        }
    }

    /**
     * @param userID the numeric user id
     * @return the id of the account, null if there is no account with the id
     */
    static GUID userGuid( int userID )
    {
        UserAccount account = HDUsersAndGroups.getUserAccount( userID );
        return account == null ? null : account.getID();
    }
}
