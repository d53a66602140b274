package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * One entry of the field mapping of a user import: the user column it fills (one of
 * {@link FieldMapping#DB_COLUMNS}, or another name such as "Supervisor") and the column or
 * attribute of the source that it is read from.
 */
@JsonData
public class FieldMappingEntry
{
    private String definitionColumn;

    private String selectedColumn;

    /**
     * Creates an entry.
     * @param definitionColumn the user column that is filled
     * @param selectedColumn the source column or attribute, empty if none is selected
     */
    public FieldMappingEntry( String definitionColumn, String selectedColumn )
    {
        this.definitionColumn = definitionColumn;
        this.selectedColumn = selectedColumn;
    }

    /**
     * @return the user column that is filled
     */
    public String getDefininitionColumn()
    {
        return definitionColumn;
    }

    /**
     * @return the source column or attribute, empty or null if none is selected
     */
    public String getSelectedColumn()
    {
        return selectedColumn;
    }
}
