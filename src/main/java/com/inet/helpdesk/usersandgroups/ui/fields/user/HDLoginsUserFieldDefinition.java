package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.usersandgroups.api.ui.fields.user.LoginsUserFieldDefinition;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;

/**
 * The logins of a HelpDesk account. The client gets the logins without their password data, and the
 * login of the master account ("master") is not shown since it can not be changed.
 */
public class HDLoginsUserFieldDefinition extends LoginsUserFieldDefinition
{
    /**
     * @param panelKey the key of the panel
     * @param fieldKey the key of the field
     * @param priority the position in the panel
     */
    public HDLoginsUserFieldDefinition( String panelKey, String fieldKey, int priority )
    {
        super( panelKey, fieldKey, priority );
    }

    @Override
    protected List<LoginSettings> getLogins( UserAccount userAccount )
    {
        List<LoginSettings> logins = new ArrayList<>();
        for( LoginSettings login : super.getLogins( userAccount ) )
        {
            if( !"master".equals( login.getLoginSource() ) )
            {
                logins.add( new LoginSettings( login.getLoginSource(), login.getLoginID(), null ) );
            }
        }
        return logins;
    }
}
