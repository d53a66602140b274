/*
 * Stand-in for the host framework's FieldDefinition: how a field of users or of groups is shown in
 * the user manager: the panel it is in, the kind of input and its position. The user manager finds
 * the definitions registered in the DynamicExtensionManager.
 */
package com.inet.usersandgroups.api.ui.fields;

import com.inet.field.ConfigurableField;

/**
 * The user manager's definition of a field.
 */
public interface FieldDefinition extends ConfigurableField {

    /**
     * @return the key of the panel the field is shown in
     */
    String getPanelKey();

    /**
     * @return the kind of input the client shows
     */
    String getFieldType();

    /**
     * @return the position in the panel, lower first
     */
    int getPriority();

    /**
     * @return the label in the thread's client locale, null for none
     */
    String getLabel();

    /**
     * @return whether the field is one of users or of groups
     */
    com.inet.usersandgroups.api.ui.Type getGroupingType();
}
