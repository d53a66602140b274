package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;

import java.util.List;

/**
 * A group of actions in the list of allowed actions the client shows, with its heading.
 */
@JsonData
public class AllowedActionsItemGroup
{
    private List<AllowedActionsItem> items;

    private String                   name;

    /**
     * @param items the actions, in the order shown
     * @param name the heading
     */
    public AllowedActionsItemGroup( List<AllowedActionsItem> items, String name )
    {
        this.items = items;
        this.name = name;
    }

    /**
     * @return the heading
     */
    public String getName()
    {
        return name;
    }
}
