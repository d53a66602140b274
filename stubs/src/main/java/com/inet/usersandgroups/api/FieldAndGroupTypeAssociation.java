/*
 * Stand-in for the host framework's FieldAndGroupTypeAssociation: which group fields the groups of a
 * type have.
 */
package com.inet.usersandgroups.api;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import com.inet.usersandgroups.api.groups.GroupType;

/**
 * The group fields of a group type.
 */
public class FieldAndGroupTypeAssociation {

    private final GroupType   type;

    private final Set<String> fieldKeys;

    /**
     * @param type the group type
     * @param fieldKeys the keys of the group fields the groups of the type have
     */
    public FieldAndGroupTypeAssociation( GroupType type, Set<String> fieldKeys ) {
        this.type = type;
        this.fieldKeys = Collections.unmodifiableSet( new HashSet<>( fieldKeys ) );
    }

    /**
     * @return the group type
     */
    public GroupType getGroupType() {
        return type;
    }

    /**
     * @return the keys of the group fields
     */
    public Set<String> getFieldKeys() {
        return fieldKeys;
    }
}
