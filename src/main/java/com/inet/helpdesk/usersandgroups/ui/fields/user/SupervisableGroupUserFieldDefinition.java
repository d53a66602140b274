/*
 * Offers the HelpDesk user group of an account as a select field in the master data panel, stored
 * in FIELD_GROUP_ID. getValue turns the stored id into an option, getOptions lists the group
 * names, and convertFromString parses a chosen option back into an id. No group is shown as 0 and
 * stored as null.
 */
package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.field.FieldUtils;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVO;
import com.inet.helpdesk.core.ticketmanager.fields.usergroup.UserGroupVOManager;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.ui.fields.user.SelectUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.Map;

/**
 * The user group of a user (see {@link UserGroupVOManager}), the group whose supervisors see the
 * tickets of the user. The options are the active groups; 0 stands for no group.
 */
public class SupervisableGroupUserFieldDefinition extends SelectUserFieldDefinition<Integer> implements HDUserFieldDefinition
{
    /**
     * @param priority the position in the panel of the master data
     */
    public SupervisableGroupUserFieldDefinition( int priority )
    {
        super( "user.masterdata", HDUsersAndGroups.FIELD_GROUP_ID, priority );
    }

    @Override
    public SelectOption getValue( UserAccount userAccount )
    {
        Integer value = userAccount == null ? null : userAccount.getValue( HDUsersAndGroups.FIELD_GROUP_ID );
        // A missing account, a missing value and 0 all give the option "0" with an empty label.
        if( value == null || value.intValue() == 0 )
        {
            return new SelectOption( "0", "" );
        }
        UserGroupVO group = UserGroupVOManager.getInstance().get( value.intValue() );
        // A group the manager no longer knows keeps its id as the value but gets a null label.
        return new SelectOption( value.toString(), group == null ? null : group.getDisplayValue() );
    }

    @Override
    public SelectOptionResult getOptions( UserAccount userAccount, String searchTerm, int currentSize, int chunkSize )
    {
        Map<Integer, String> groups = UserGroupVOManager.getInstance().getAllAttributeDisplayNames( true );
        return FieldUtils.getOptions( searchTerm, currentSize, chunkSize, groups );
    }

    @Override
    public Integer convertFromString( String json )
    {
        if( !StringFunctions.isEmpty( json ) )
        {
            SelectOption option = new Json().fromJson( json, SelectOption.class );
            try
            {
                int id = Integer.parseInt( option.getValue() );
                // Example: an option with value "7" gives 7, while the "0" option from getValue
                // and any negative id give null.
                return id > 0 ? Integer.valueOf( id ) : null;
            }
            catch( NumberFormatException e )
            {
                // not a group
            }
        }
        // An empty string, or a value that is not a number, also gives null.
        return null;
    }

    @Override
    public boolean isBatchEditable()
    {
        return true;
    }
}
