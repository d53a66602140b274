/*
 * Stand-in for the host framework's UserFieldDefinition: how a user field is shown in the user
 * manager (panel, type, position) and what the client gets as its value.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The user manager's definition of a user field.
 * @param <T> the type of the field's value
 */
public abstract class UserFieldDefinition<T> {

    private final String       panelKey;

    private final String       fieldKey;

    private final String       fieldType;

    private final int          priority;

    private final UserField<T> field;

    /**
     * @param panelKey the key of the panel the field is shown in
     * @param fieldKey the key of the user field, looked up in the user manager
     * @param fieldType the kind of input the client shows
     * @param priority the position in the panel
     */
    protected UserFieldDefinition( String panelKey, String fieldKey, String fieldType, int priority ) {
        this( panelKey, fieldKey, fieldType, priority, null );
    }

    /**
     * @param panelKey the key of the panel the field is shown in
     * @param field the user field
     * @param fieldType the kind of input the client shows
     * @param priority the position in the panel
     */
    protected UserFieldDefinition( String panelKey, UserField<T> field, String fieldType, int priority ) {
        this( panelKey, field.getKey(), fieldType, priority, field );
    }

    private UserFieldDefinition( String panelKey, String fieldKey, String fieldType, int priority, UserField<T> field ) {
        this.panelKey = panelKey;
        this.fieldKey = fieldKey;
        this.fieldType = fieldType;
        this.priority = priority;
        this.field = field;
    }

    /**
     * @return the key of the user field
     */
    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * @return the key of the panel
     */
    public String getPanelKey() {
        return panelKey;
    }

    /**
     * @return the kind of input
     */
    public String getFieldType() {
        return fieldType;
    }

    /**
     * @return the position in the panel
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the user field, null if none is known under the key
     */
    @SuppressWarnings( "unchecked" )
    public UserField<T> getUserField() {
        return field != null ? field : UserManager.getInstance().getField( fieldKey );
    }

    /**
     * @return the label of the field in the thread's client locale
     */
    public String getLabel() {
        UserField<T> userField = getUserField();
        return userField != null ? userField.getLabel() : fieldKey;
    }

    /**
     * @return a description of the field, null for none
     */
    public String getDescription() {
        return null;
    }

    /**
     * @param account the account that is edited, null when none is
     * @return whether the field is shown to the current user
     */
    public boolean isAvailable( UserAccount account ) {
        return true;
    }

    /**
     * @param userAccount the account
     * @return the value of the account in string form, "" if it has none
     */
    public FieldValue<T, String> getFieldValue( UserAccount userAccount ) {
        UserField<T> userField = getUserField();
        T value = userAccount == null || userField == null ? null : userAccount.getValue( userField );
        return new FieldValue<>( value == null ? "" : String.valueOf( value ) );
    }
}
