package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.CurrencyUserFieldDefinition;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * A lump sum of a user, an amount charged for his tickets. It is shown for the accounts of end
 * users only, since supporters are not charged; a decimal comma is read like a point.
 */
public class LumpSumUserFieldDefinition extends CurrencyUserFieldDefinition implements HDUserFieldDefinition
{
    /**
     * @param panelKey the key of the panel of the lump sums
     * @param field one of the lump sum fields
     * @param priority the position in the panel
     */
    public LumpSumUserFieldDefinition( String panelKey, UserField<Double> field, int priority )
    {
        super( panelKey, field, priority );
    }

    @Override
    public boolean isAvailable( UserAccount account )
    {
        return super.isAvailable( account ) && ( account == null || !HDUsersAndGroups.isSupporter( account ) );
    }

    @Override
    public Double convertFromString( String value )
    {
        if( StringFunctions.isEmpty( value ) )
        {
            return Double.valueOf( 0 );
        }
        return Double.valueOf( value.trim().replace( ',', '.' ) );
    }

    @Override
    public boolean isBatchEditable()
    {
        return true;
    }
}
