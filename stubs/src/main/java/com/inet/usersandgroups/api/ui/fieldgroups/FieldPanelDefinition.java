/*
 * Stand-in for the host framework's FieldPanelDefinition: a panel of the user manager that holds the
 * field definitions with its key, shown for the accounts of one kind or for the groups of one type.
 */
package com.inet.usersandgroups.api.ui.fieldgroups;

import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.user.UserAccountType;

/**
 * A panel of fields in the user manager.
 */
public abstract class FieldPanelDefinition {

    private final String          key;

    private final int             priority;

    private final UserAccountType accountType;

    private final GroupType       groupType;

    /**
     * A panel of the accounts of a kind.
     * @param key the key of the panel, named by the field definitions in it
     * @param priority the position among the panels, lower first
     * @param accountType the kind of accounts
     */
    protected FieldPanelDefinition( String key, int priority, UserAccountType accountType ) {
        this( key, priority, accountType, null );
    }

    /**
     * A panel of the groups of a type.
     * @param key the key of the panel, named by the field definitions in it
     * @param priority the position among the panels, lower first
     * @param groupType the type of groups
     */
    protected FieldPanelDefinition( String key, int priority, GroupType groupType ) {
        this( key, priority, null, groupType );
    }

    private FieldPanelDefinition( String key, int priority, UserAccountType accountType, GroupType groupType ) {
        this.key = key;
        this.priority = priority;
        this.accountType = accountType;
        this.groupType = groupType;
    }

    /**
     * @return the key
     */
    public String getKey() {
        return key;
    }

    /**
     * @return the position among the panels
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the kind of accounts the panel is shown for, null for a group panel
     */
    public UserAccountType getAccountType() {
        return accountType;
    }

    /**
     * @return the type of groups the panel is shown for, null for a user panel
     */
    public GroupType getGroupType() {
        return groupType;
    }

    /**
     * @return the heading in the thread's client locale
     */
    public abstract String getDisplayName();

    /**
     * @return whether the current user sees the panel; this base shows it
     */
    public boolean isAvailable() {
        return true;
    }
}
