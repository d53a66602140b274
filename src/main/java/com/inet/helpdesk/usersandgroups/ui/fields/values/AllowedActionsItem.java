package com.inet.helpdesk.usersandgroups.ui.fields.values;

import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;

/**
 * An action in the list of allowed actions the client shows: whether it is selected for the user or
 * group itself and whether it is inherited from a group.
 */
@JsonData
public class AllowedActionsItem
{
    private int     id;

    private String  name;

    private boolean selected;

    private boolean inherited;

    /**
     * @param action the action
     * @param selected whether the action is allowed for the user or group itself
     * @param inherited whether the action is allowed through a group
     */
    public AllowedActionsItem( ActionVO action, boolean selected, boolean inherited )
    {
        this.id = action.getId();
        this.name = action.getDisplayValue();
        this.selected = selected;
        this.inherited = inherited;
    }

    /**
     * @return the id of the action
     */
    public int getId()
    {
        return id;
    }

    /**
     * @return the name of the action
     */
    public String getName()
    {
        return name;
    }
}
