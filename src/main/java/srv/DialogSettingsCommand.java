/*
 * Builds the dialog settings result set from two sources. For each user field listed in
 * FIELD_KEYS, it derives a row from the field definition's visibility and editability. It then
 * appends the tblSettings rows whose SetID is not one of those field IDs. Field-driven rows come
 * first.
 */
package srv;

import com.inet.helpdesk.core.swing.ListResultSet;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.jj.srv.JavaCommand;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.user.UF_Editability;
import com.inet.usersandgroups.api.ui.fields.user.UF_Visibility;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DialogSettingsCommand extends JavaCommand
{
    /**
     * Maps user field keys to the SetID used in the dialog settings rows; these IDs are also the
     * ones skipped when reading tblSettings.
     */
    private static final Map<String, Integer> FIELD_KEYS = new HashMap<String, Integer>(){{
        put(HDUsersAndGroups.FIELD_COMPUTER_NAME.getKey(),  44);
        put(HDUsersAndGroups.FIELD_COST_CENTRE.getKey(), 46);
        put(HDUsersAndGroups.FIELD_CUSTOM_1.getKey(), 2);
        put(HDUsersAndGroups.FIELD_CUSTOM_2.getKey(), 3);
        put(HDUsersAndGroups.FIELD_CUSTOM_3.getKey(), 4);
        put(HDUsersAndGroups.FIELD_CUSTOM_4.getKey(), 5);
        put(HDUsersAndGroups.FIELD_CUSTOM_5.getKey(), 6);
        put(HDUsersAndGroups.FIELD_CUSTOM_6.getKey(), 7);
        put(HDUsersAndGroups.FIELD_DEPARTMENT.getKey(), 45);
        put(HDUsersAndGroups.FIELD_GROUP_ID.getKey(), 16);
        put(HDUsersAndGroups.FIELD_LOCATION_ID.getKey(), 1);
        put(HDUsersAndGroups.FIELD_LUMP_SUM_1.getKey(), 22);
        put(HDUsersAndGroups.FIELD_LUMP_SUM_2.getKey(), 23);
        put(HDUsersAndGroups.FIELD_LUMP_SUM_3.getKey(), 24);
        put(HDUsersAndGroups.FIELD_ROOM.getKey(), 43);
        put(UsersAndGroups.FIELD_EMAIL.getKey(), 200);
        put(UsersAndGroups.FIELD_FIRSTNAME.getKey(), 201);
        put(UsersAndGroups.FIELD_LASTNAME.getKey(), 202);
        put(UsersAndGroups.FIELD_TELEPHONE.getKey(), 203);
        put(HDUsersAndGroups.FIELD_LANGUAGE.getKey(), 204);
    }};

    private Connection con;

    /**
     * The connection is used only to read tblSettings in executeQuery.
     */
    public DialogSettingsCommand( Connection con )
    {
        this.con = con;
    }

    @Override
    public ResultSet executeQuery() throws SQLException
    {
        ListResultSet result = new ListResultSet();
        ArrayList<Object[]> rows = new ArrayList<>();
        result.setValues( rows );
        result.setColumns( new String[]{ "SetID", "Beschreibung", "Selektion", "Pflichtfeld" } );
        result.setColumnTypes( new int[]{ Types.INTEGER, Types.VARCHAR, Types.INTEGER, Types.INTEGER } );

        // Only keys with a registered user field definition produce a row. A mapped ID without one
        // gets no row at all, because its table row is skipped further down.
        getDefsForFields( FIELD_KEYS.keySet() ).forEach( def -> {

            Integer setId = FIELD_KEYS.get( def.getFieldKey() );

            UF_Visibility visibility = def.getVisibility();
            UF_Editability editability = def.getEditability();

            // Visibility is encoded in two bits: 3 visible to all, 2 user managers only, 1
            // supporters, 0 anything else.
            int selection = 0;
            if( visibility == UF_Visibility.VISIBLE_FOR_ALL ) {
                selection = 3;
            } else if( visibility == UF_Visibility.VISIBLE_ONLY_FOR_USER_MANAGER ) {
                selection = 2;
            } else if( visibility == HDUsersAndGroups.VISIBILITY_FOR_SUPPORTER ) {
                selection = 1;
            } else {
                selection = 0;
            }

            // Editability becomes 2 when users can change the field, 1 for user managers only, 0
            // otherwise.
            int editable = 0;
            if( editability == UF_Editability.USERS_CAN_CHANGE ) {
                editable = 2;
            } else if( editability == UF_Editability.ONLY_USER_MANAGER_CAN_CHANGE ) {
                editable = 1;
            } else {
                editable = 0;
            }

            // Editability goes into bits 2 and 3. Example: visible to all (3) with
            // USERS_CAN_CHANGE (2) gives 3 | (2 << 2) = 3 | 8 = 11.
            selection |= (editable << 2);

            // The description column gets a fixed literal and Pflichtfeld is always 0 for these
            // rows.
            rows.add( new Object[]{ setId, "wird nicht gelesen", selection, 0 } );
        } );

        // Closing the statement at the end of the try block also closes its result set under JDBC
        // rules.
        try( PreparedStatement s = con.prepareStatement( "SELECT * FROM tblSettings" ) )
        {
            ResultSet rs = s.executeQuery();

            while( rs.next() )
            {
                int setID = rs.getInt( "SetID" );

                // The int is boxed for the comparison with the map's Integer values, a linear scan
                // over the map's values for each table row.
                if( !FIELD_KEYS.values().contains( setID ) )
                {
                    String text = rs.getString( "Beschreibung" );
                    // getInt returns 0 for SQL NULL, so NULL columns arrive as 0.
                    Integer selection = rs.getInt( "Selektion" );
                    Integer pflichtfeld = rs.getInt( "Pflichtfeld" );

                    rows.add( new Object[]{ setID, text, selection, pflichtfeld } );
                }
            }
        }

        return result;
    }

    /**
     * Gathers every extension-registered FieldDefinition of user grouping type whose key was
     * requested. Two definitions with the same key would both be returned and give duplicate rows.
     */
    private List<UserFieldDefinition<?>> getDefsForFields( Collection<String> fieldKeys ) {
        List<UserFieldDefinition<?>> result = new ArrayList<>( fieldKeys.size() );

        for( FieldDefinition fieldDefinition : DynamicExtensionManager.getInstance().get( FieldDefinition.class ) ) {
            if( fieldDefinition.getGroupingType() == Type.user ) {
                if( fieldKeys.contains( fieldDefinition.getFieldKey() ) ) {
                    // The cast assumes each user-type definition is a UserFieldDefinition.
                    result.add( (UserFieldDefinition)fieldDefinition );
                }
            }
        }

        return result;
    }

}
