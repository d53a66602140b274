/*
 * Stand-in for the host framework's FieldDisplayNameProvider: the display name of a field, the
 * text of the key "field.<field key>" in a bundle.
 */
package com.inet.usersandgroups.api;

import com.inet.classloader.I18nMessages;

/**
 * Display names of fields.
 */
public class FieldDisplayNameProvider {

    /**
     * @param messages the bundle
     * @param fieldKey the key of the field
     * @return the text of "field.&lt;fieldKey&gt;" in the thread's client locale
     */
    public static String getDisplayNameFor( I18nMessages messages, String fieldKey ) {
        return messages.getMsg( "field." + fieldKey );
    }
}
