/*
 * Stand-in for the host framework's UserFieldDefinition: how a user field is shown in the user
 * manager (panel, type, position), for whom (visibility), who may change it (editability) and what
 * the client gets as its value. One type parameter, the type of the field's value; the client form
 * of a value (FieldValue) has the value type and the type of what the client shows.
 */
package com.inet.usersandgroups.api.ui.fields.user;

import com.inet.permissions.SystemPermissionChecker;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The user manager's definition of a user field.
 * @param <T> the type of the field's value
 */
public abstract class UserFieldDefinition<T> implements FieldDefinition {

    private final String       panelKey;

    private final String       fieldKey;

    private final String       fieldType;

    private final int          priority;

    private final UserField<T> field;

    private UF_Visibility      visibility  = UF_Visibility.VISIBLE_FOR_ALL;

    private UF_Editability     editability = UF_Editability.USERS_CAN_CHANGE;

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

    @Override
    public String getFieldKey() {
        return fieldKey;
    }

    /**
     * @return user: the field is one of users
     */
    @Override
    public com.inet.usersandgroups.api.ui.Type getGroupingType() {
        return com.inet.usersandgroups.api.ui.Type.user;
    }

    @Override
    public String getPanelKey() {
        return panelKey;
    }

    @Override
    public String getFieldType() {
        return fieldType;
    }

    @Override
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
    @Override
    public String getLabel() {
        UserField<T> userField = getUserField();
        return userField != null ? userField.getLabel() : fieldKey;
    }

    /**
     * @return for whom the field is shown
     */
    public UF_Visibility getVisibility() {
        return visibility;
    }

    /**
     * @param visibility for whom the field is shown
     */
    public void setVisibility( UF_Visibility visibility ) {
        this.visibility = visibility;
    }

    /**
     * @return who may change the value
     */
    public UF_Editability getEditability() {
        return editability;
    }

    /**
     * @param editability who may change the value
     */
    public void setEditability( UF_Editability editability ) {
        this.editability = editability;
    }

    /**
     * @return whether the current user may change the value
     */
    public boolean isEnabled() {
        switch( editability ) {
            case READ_ONLY_FOR_ALL:
                return false;
            case ONLY_USER_MANAGER_CAN_CHANGE:
                return SystemPermissionChecker.checkAccess( UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER );
            case USERS_CAN_CHANGE:
            default:
                return true;
        }
    }

    /**
     * @param account the account that is edited, null when none is
     * @return whether the field is shown to the current user, as its visibility says
     */
    public boolean isAvailable( UserAccount account ) {
        return visibility.isVisibleForCurrentUser();
    }

    /**
     * @return whether the value can be set for several users at once; this base does not allow it
     */
    public boolean isBatchEditable() {
        return false;
    }

    /**
     * Converts the client form of a value.
     * @param value the value as the client sends it
     * @return the value
     */
    public abstract T convertFromString( String value );

    /**
     * Sets the value new accounts get.
     * @param value the value as the client sends it
     */
    public void setDefaultValue( String value ) {
        UserField<T> userField = getUserField();
        if( userField != null ) {
            userField.setDefaultValue( convertFromString( value ) );
        }
    }

    /**
     * @return the value new accounts get, null for none
     */
    public T getDefaultValue() {
        UserField<T> userField = getUserField();
        return userField != null ? userField.getDefaultValue() : null;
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
