/*
 * Stand-in for the host framework's UserGroupTreeUtils: finds the descendants of groups in the
 * group tree.
 */
package com.inet.usersandgroups.api.groups;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Helpers for the tree of user groups.
 */
public class UserGroupTreeUtils {

    /**
     * A group and all groups below it.
     */
    public static class DescendantGroups {

        private final UserGroupInfo       group;

        private final List<UserGroupInfo> descendants;

        DescendantGroups( UserGroupInfo group, List<UserGroupInfo> descendants ) {
            this.group = group;
            this.descendants = descendants;
        }

        /**
         * @return the group
         */
        public UserGroupInfo getGroup() {
            return group;
        }

        /**
         * @return the groups below the group, parents before their children
         */
        public List<UserGroupInfo> getDescendantGroups() {
            return descendants;
        }
    }

    /**
     * Finds the descendants of each given group.
     * @param groups the groups
     * @param allGroups all groups of the tree
     * @param includeDeactivated whether deactivated groups are among the descendants
     * @return one entry per given group
     */
    public static Set<DescendantGroups> findDescendantGroups( Set<UserGroupInfo> groups, Collection<UserGroupInfo> allGroups,
                                                              boolean includeDeactivated ) {
        Set<DescendantGroups> result = new LinkedHashSet<>();
        for( UserGroupInfo group : groups ) {
            List<UserGroupInfo> descendants = new ArrayList<>();
            collect( group, allGroups, includeDeactivated, descendants );
            result.add( new DescendantGroups( group, descendants ) );
        }
        return result;
    }

    /**
     * Finds the descendants of a group, the deactivated ones included.
     * @param group the group
     * @param allGroups all groups of the tree
     * @return the group with its descendants
     */
    public static DescendantGroups findDescendantGroups( UserGroupInfo group, Collection<UserGroupInfo> allGroups ) {
        List<UserGroupInfo> descendants = new ArrayList<>();
        collect( group, allGroups, true, descendants );
        return new DescendantGroups( group, descendants );
    }

    private static void collect( UserGroupInfo parent, Collection<UserGroupInfo> allGroups, boolean includeDeactivated,
                                 List<UserGroupInfo> descendants ) {
        for( UserGroupInfo candidate : allGroups ) {
            if( parent.getID().equals( candidate.getParentID() ) && !descendants.contains( candidate )
                && ( includeDeactivated || candidate.isActive() ) ) {
                descendants.add( candidate );
                collect( candidate, allGroups, includeDeactivated, descendants );
            }
        }
    }
}
