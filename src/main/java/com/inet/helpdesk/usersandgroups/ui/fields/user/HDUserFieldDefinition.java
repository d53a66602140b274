package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.classloader.translations.TranslationKey;
import com.inet.field.ConfigurableField;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;

/**
 * Configurable customer field
 */
public interface HDUserFieldDefinition extends ConfigurableField {

    /**
     * Returns the description of this field
     * 
     * @return the description or null - never html
     */
    default String getDescription() {
        // Both defaults look up their text by getFieldKey(), so description and label always
        // follow the field key.
        return HDFieldDisplayNameProvider.getFieldDisplayDescription(getFieldKey());
    }

    /**
     * Optional Label for display
     * @return the name
     */
    default TranslationKey getLabelTranslationKey() {
        return HDFieldDisplayNameProvider.getFieldDisplayNameKey(getFieldKey());
    }

}
