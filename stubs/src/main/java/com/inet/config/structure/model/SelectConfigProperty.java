/*
 * Stand-in for the host framework's SelectConfigProperty: a field whose value is chosen from a
 * list of options.
 */
package com.inet.config.structure.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A field with a list of options.
 */
public class SelectConfigProperty extends ConfigProperty {

    private final List<LocalizedKey> options;

    /**
     * @param sortId the position among the fields of the group
     * @param key the key of the value
     * @param type the kind of the value, for example "SimpleText" or "FixNumber"
     * @param label the text shown beside the field
     * @param value the value shown, the key of an option
     * @param tooltip the tooltip, may be null
     * @param options the options
     */
    public SelectConfigProperty( int sortId, String key, String type, String label, String value, String tooltip, List<LocalizedKey> options ) {
        super( sortId, key, type, label, value, tooltip, null );
        this.options = new ArrayList<>( options );
    }
}
