package com.inet.helpdesk.config.autotext.data;

import java.util.List;

import com.inet.annotations.JsonData;

/**
 * The list of auto texts, their groups and what the user may do.
 */
@JsonData
public class AvailableAutoTextsResponse
{
    private List<AutoTextEntry> entries;

    private List<String>        groups;

    private boolean             userHasPermission;

    private boolean             userIsAdmin;

    /**
     * @param entries the auto texts
     * @param groups the groups of the auto texts
     */
    public AvailableAutoTextsResponse( List<AutoTextEntry> entries, List<String> groups )
    {
        this.entries = entries;
        this.groups = groups;
    }

    /**
     * @param userHasPermission whether the user may work with shared auto texts
     */
    public void setUserHasPermission( boolean userHasPermission )
    {
        this.userHasPermission = userHasPermission;
    }

    /**
     * @param userIsAdmin whether the user is an administrator, who may see all auto texts
     */
    public void setUserIsAdmin( boolean userIsAdmin )
    {
        this.userIsAdmin = userIsAdmin;
    }
}
