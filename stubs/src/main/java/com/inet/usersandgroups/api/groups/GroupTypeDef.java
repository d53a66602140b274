/*
 * Stand-in for the host framework's GroupTypeDef: how the groups of a type may be arranged and
 * used, registered by the plug-in that defines the type.
 */
package com.inet.usersandgroups.api.groups;

/**
 * The definition of a group type.
 */
public class GroupTypeDef {

    private final GroupType type;

    private final int       maxTreeLevel;

    private final boolean   predefinedOnly;

    /**
     * @param type the group type
     * @param maxTreeLevel the most levels a tree of groups of the type may have, 1 for no sub groups
     * @param predefinedOnly whether only predefined groups of the type exist, so users can not create
     *            or delete one
     */
    public GroupTypeDef( GroupType type, int maxTreeLevel, boolean predefinedOnly ) {
        this.type = type;
        this.maxTreeLevel = maxTreeLevel;
        this.predefinedOnly = predefinedOnly;
    }

    /**
     * @return the group type
     */
    public GroupType getType() {
        return type;
    }

    /**
     * @return the most levels a tree of groups of the type may have
     */
    public int getMaxTreeLevel() {
        return maxTreeLevel;
    }

    /**
     * @return whether only predefined groups of the type exist
     */
    public boolean isPredefinedOnly() {
        return predefinedOnly;
    }
}
