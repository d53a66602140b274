package srv;

import java.sql.ResultSet;
import java.sql.SQLException;

import com.inet.helpdesk.ticketmanager.adapt.NoUpdateResultSet;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * Reads a result set whose column of user ids is shown as the names of the users: the users are kept by the user
 * manager, not in the tables the client's queries read, so the column of the numeric user ids reads as the display
 * name of each user (null for an id without user). The other columns read as they are.
 */
public class UserNameMappingResultSet extends NoUpdateResultSet
{
    private final int userColumn;

    /**
     * @param rs the result set to read; closing this one closes it
     * @param columnLabel the label of the column of the user ids
     * @throws SQLException if the result set has no column of that label
     */
    public UserNameMappingResultSet( ResultSet rs, String columnLabel ) throws SQLException
    {
        super( rs );
        userColumn = rs.findColumn( columnLabel );
    }

    @Override
    public Object getObject( int columnIndex ) throws SQLException
    {
        return getObject( columnIndex, Object.class );
    }

    @Override
    public <T> T getObject( int columnIndex, Class<T> type ) throws SQLException
    {
        if( columnIndex != userColumn )
        {
            return type == Object.class ? type.cast( super.getObject( columnIndex ) ) : super.getObject( columnIndex, type );
        }
        Integer userID = super.getObject( columnIndex, Integer.class );
        UserAccount account = userID == null ? null : HDUsersAndGroups.getUserAccount( userID.intValue() );
        return convert( account == null ? null : account.getDisplayName(), type );
    }
}
