package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * An auto text in the list of the configuration page.
 */
@JsonData
public class AutoTextEntry
{
    private int     id;

    private String  label;

    private String  groupLabel;

    private String  shortcut;

    private int     flags;

    private boolean shared;

    private int     sortId;

    /**
     * @param id the id of the auto text
     * @param label the name
     * @param groupLabel the group, "" for none
     * @param shortcut the shortcut, may be null
     * @param flags the type flags
     * @param shared whether the auto text is shared with users or groups
     * @param sortId how well the auto text matches the search, higher is better; 0 without a search
     */
    public AutoTextEntry( int id, String label, String groupLabel, String shortcut, int flags, boolean shared, int sortId )
    {
        this.id = id;
        this.label = label;
        this.groupLabel = groupLabel;
        this.shortcut = shortcut;
        this.flags = flags;
        this.shared = shared;
        this.sortId = sortId;
    }

    /**
     * @return the id of the auto text
     */
    public int getId()
    {
        return id;
    }

    /**
     * @return the name
     */
    public String getLabel()
    {
        return label;
    }

    /**
     * @return the group, "" for none
     */
    public String getGroupLabel()
    {
        return groupLabel;
    }

    /**
     * @return how well the auto text matches the search, higher is better; 0 without a search
     */
    public int getSortId()
    {
        return sortId;
    }
}
