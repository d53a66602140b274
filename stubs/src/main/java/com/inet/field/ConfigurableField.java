/*
 * Stand-in for the host framework's ConfigurableField: a field whose visibility and order users
 * can configure, identified by its key.
 */
package com.inet.field;

import com.inet.classloader.translations.TranslationKey;

/**
 * A field that can be configured by its key.
 */
public interface ConfigurableField {

    /**
     * @return the key of the field
     */
    String getFieldKey();

    /**
     * @return the description of the field, null for none; this default has none
     */
    default String getDescription() {
        return null;
    }

    /**
     * @return the key of the translated label of the field, null to use the label; this default has
     *         none
     */
    default TranslationKey getLabelTranslationKey() {
        return null;
    }
}
