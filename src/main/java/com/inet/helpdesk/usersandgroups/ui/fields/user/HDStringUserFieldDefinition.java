package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;

/**
 * Display Name and description for String field
 */
@SuppressWarnings("serial")
public class HDStringUserFieldDefinition extends StringUserFieldDefinition implements HDUserFieldDefinition {

    /**
     * @param panelKey the guid of the panel this field should be shown in. Use
     *            the guid of a panel that is returned
     *            {@link com.inet.usersandgroups.api.ui.ConfigurableUserPanel}
     * @param priority the priority of the field defines the ordering within the
     *            panel.
     * @param field the UserField which data is displayed
     */
    public HDStringUserFieldDefinition(String panelKey, int priority, UserField<String> field) {
        // All arguments are passed on unchanged; the only addition of this class is the
        // HDUserFieldDefinition interface.
        super(panelKey, priority, field);
    }

}
