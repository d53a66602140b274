/*
 * Answers an SQL-style command with the auto texts a user may use. The caller first sets the user
 * ID through setInt and then calls executeQuery. That method resolves the account, opens a scope
 * for it, asks the registered AutoTextManager for the user's texts and copies each one into a
 * six-column in-memory ListResultSet. execute is refused.
 */
package srv;

import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JavaCommand;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

/**
 * SQL command, that returns a ResultSet with all available auto texts for the
 * passed user.
 */
public class AutoTextCommand extends JavaCommand{
    
    /**
     * Stays 0 until setInt is called.
     */
    private int userId;
    

    /**
     * The parameter index is ignored, so every call overwrites userId and the last call wins.
     */
    @Override
    public void setInt( int intIndex, int x ) {
        userId = x;
    }

    @Override
    public boolean execute() throws SQLException {
        throw new SQLException( "not supported" );
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // An unknown ID ends with an IllegalArgumentException rather than an SQLException.
        UserAccount userAccount = HDUsersAndGroups.getUserAccount( userId );
        if( userAccount == null ) {
            throw new IllegalArgumentException( String.format( "User '%d' does not exist.", userId ) );
        }
        
        // try-with-resources closes the user scope before the result is returned, so all data is
        // gathered inside it.
        try( UserAccountScope scope = UserAccountScope.create( userAccount.getID() ) ) {
            ListResultSet result = new ListResultSet();

            result.setColumns( new String[]{ "KurzText", "LangText", "F3Text", "Typ", "UsrID", "GruppeName" } );
            result.setColumnTypes( new int[]{ Types.VARCHAR, Types.VARCHAR, Types.VARCHAR, Types.INTEGER, Types.INTEGER, Types.VARCHAR } );
            
            List<AutoTextVO> autoTexts = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class ).getAvailableAutoTextsForUser( userAccount.getID() );
            
            ArrayList<Object[]> data = new ArrayList<>( autoTexts.size() );
            for( AutoTextVO vo : autoTexts ) {
                // The value order must match the column names and types set above.
                data.add( new Object[]{ vo.getLabel(), vo.getContentText(), vo.getShortcut(), vo.getTyp(), vo.getUserId(), vo.getGroupLabel() } );
            }
            
            result.setValues( data );
            return result;
        }
    }

}
