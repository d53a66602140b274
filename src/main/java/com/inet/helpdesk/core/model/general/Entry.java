package com.inet.helpdesk.core.model.general;

import java.util.ArrayList;
import java.util.List;

import com.inet.annotations.JsonData;

/**
 * A value of a ticket field for a selection, with the values below it (for example the sub
 * categories of a category).
 */
@JsonData
public class Entry
{
    private String      key;

    private String      displayName;

    private List<Entry> children = new ArrayList<>();

    /**
     * @param key the key of the value, for example its id
     * @param displayName the name shown
     */
    public Entry( String key, String displayName )
    {
        this.key = key;
        this.displayName = displayName;
    }

    /**
     * @return the key of the value
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the name shown
     */
    public String getDisplayName()
    {
        return displayName;
    }

    /**
     * @return the values below this one, which the caller may add to
     */
    public List<Entry> getChildren()
    {
        return children;
    }
}
