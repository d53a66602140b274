package com.inet.helpdesk.core.ticketmanager.ui.model;

/**
 * A group of tickets in a list sorted by a column, for example all tickets whose subject starts
 * with "A", shown under a heading.
 */
public class SortGroup
{
    private final String  displayName;

    private final boolean showIcon;

    private final String  iconValue;

    /**
     * A group without an icon.
     *
     * @param displayName the heading of the group
     */
    public SortGroup( String displayName )
    {
        this( displayName, false, null );
    }

    /**
     * @param displayName the heading of the group
     * @param showIcon whether the heading shows the icon of the column for the value
     * @param iconValue the value whose icon is shown, see {@link TicketFieldDefinition#getIconForValue(String, int)}
     */
    public SortGroup( String displayName, boolean showIcon, String iconValue )
    {
        this.displayName = displayName;
        this.showIcon = showIcon;
        this.iconValue = iconValue;
    }

    /**
     * @return the heading of the group
     */
    public String getDisplayName()
    {
        return displayName;
    }
}
