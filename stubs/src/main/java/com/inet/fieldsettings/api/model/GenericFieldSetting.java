/*
 * Stand-in for the host framework's GenericFieldSetting: the settings of a field that an
 * administrator defines in the field settings (a custom field): its key, label and position.
 */
package com.inet.fieldsettings.api.model;

import com.inet.annotations.JsonData;

/**
 * The settings of a custom field.
 */
@JsonData
public class GenericFieldSetting {

    private String key;

    private String label;

    private int    sortPriority;

    /**
     * @param key the key of the field
     * @param label the label of the field
     * @param sortPriority the position of the field among the custom fields
     */
    public GenericFieldSetting( String key, String label, int sortPriority ) {
        this.key = key;
        this.label = label;
        this.sortPriority = sortPriority;
    }

    /**
     * @return the key of the field
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the label of the field
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the position among the custom fields
     */
    public int getSortPriority() {
        return sortPriority;
    }
}
