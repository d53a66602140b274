/*
 * Stand-in for the host framework's LoginsUserFieldDefinition: the logins of an account in the user
 * manager, as the JSON list of its LoginSettings.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import java.util.ArrayList;
import java.util.List;

import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.LoginSettings;
import com.inet.usersandgroups.api.user.UserAccount;

/**
 * The logins of an account.
 */
public class LoginsUserFieldDefinition extends UserFieldDefinition<List<LoginSettings>> {

    /**
     * @param panelKey the key of the panel
     * @param fieldKey the key of the field
     * @param priority the position in the panel
     */
    public LoginsUserFieldDefinition( String panelKey, String fieldKey, int priority ) {
        super( panelKey, fieldKey, "fieldtype_logins", priority );
    }

    @Override
    public String getLabel() {
        return "Logins";
    }

    /**
     * @param userAccount the account
     * @return the logins shown for the account
     */
    protected List<LoginSettings> getLogins( UserAccount userAccount ) {
        return userAccount == null ? new ArrayList<>() : new ArrayList<>( userAccount.getLoginSettings() );
    }

    @Override
    public List<LoginSettings> convertFromString( String value ) {
        return value == null || value.isEmpty() ? new ArrayList<>() : new Json().fromJson( value, List.class, LoginSettings.class );
    }

    @Override
    public FieldValue<List<LoginSettings>, String> getFieldValue( UserAccount userAccount ) {
        FieldValue<List<LoginSettings>, String> value = new FieldValue<>( new Json().toJson( getLogins( userAccount ) ) );
        value.setEnabled( isEnabled() );
        return value;
    }
}
