/*
 * Stand-in for the host framework's ParentIdGroupFieldDefinition: the parent of a group, chosen
 * among the groups of its type that are not below it and that leave the tree within its depth.
 */
package com.inet.usersandgroups.api.ui.fields.group;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.GroupType;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.fields.UserGroupUpdateData;

/**
 * The parent of a group. The first option, with the value "", is "no parent".
 */
public class ParentIdGroupFieldDefinition extends SelectGroupFieldDefinition<GUID> {

    private final GroupType type;

    private final int       maxTreeLevel;

    /**
     * @param panelKey the key of the panel
     * @param fieldKey the key of the field
     * @param priority the position in the panel
     * @param type the type of the groups
     * @param maxTreeLevel the most levels a tree of these groups may have
     */
    public ParentIdGroupFieldDefinition( String panelKey, String fieldKey, int priority, GroupType type, int maxTreeLevel ) {
        super( panelKey, fieldKey, priority );
        this.type = type;
        this.maxTreeLevel = maxTreeLevel;
    }

    @Override
    public SelectOptionResult getOptions( UserGroupInfo group, String filter, int start, int count ) {
        UserGroupManager manager = UserGroupManager.getInstance();
        Collection<UserGroupInfo> all = manager.getGroups( type );
        int height = 1;
        List<UserGroupInfo> below = new ArrayList<>();
        if( group != null ) {
            below = UserGroupTreeUtils.findDescendantGroups( group, all ).getDescendantGroups();
            for( UserGroupInfo descendant : below ) {
                height = Math.max( height, depth( manager, descendant ) - depth( manager, group ) + 1 );
            }
        }
        List<SelectOption> matches = new ArrayList<>();
        matches.add( new SelectOption( "", "" ) );
        List<UserGroupInfo> candidates = new ArrayList<>( all );
        candidates.sort( ( a, b ) -> String.CASE_INSENSITIVE_ORDER.compare( a.getName(), b.getName() ) );
        for( UserGroupInfo candidate : candidates ) {
            boolean self = group != null && candidate.getID().equals( group.getID() );
            boolean fits = depth( manager, candidate ) + height <= maxTreeLevel;
            boolean named = filter == null || candidate.getName().toLowerCase().contains( filter.toLowerCase() );
            if( !self && !below.contains( candidate ) && fits && named ) {
                matches.add( new SelectOption( candidate.getID().toString(), candidate.getName() ) );
            }
        }
        int from = Math.min( start, matches.size() );
        return new SelectOptionResult( matches.size(), matches.subList( from, Math.min( from + count, matches.size() ) ) );
    }

    private static int depth( UserGroupManager manager, UserGroupInfo group ) {
        int depth = 1;
        for( UserGroupInfo parent = manager.getGroup( group.getParentID() ); parent != null && depth < 100; parent = manager.getGroup( parent.getParentID() ) ) {
            depth++;
        }
        return depth;
    }

    @Override
    public SelectOption getValue( UserGroupInfo group ) {
        UserGroupInfo parent = group == null ? null : UserGroupManager.getInstance().getGroup( group.getParentID() );
        return parent == null ? new SelectOption( "", "" ) : new SelectOption( parent.getID().toString(), parent.getName() );
    }

    @Override
    public GUID convertFromString( String json ) {
        if( json == null || json.isEmpty() ) {
            return null;
        }
        SelectOption<?> option = new Json().fromJson( json, SelectOption.class );
        return option.getValue() == null || option.getValue().isEmpty() ? null : new GUID( option.getValue() );
    }

    @Override
    public void save( UserGroupInfo userGroup, UserGroupUpdateData userGroupUpdateData, Object value ) {
        userGroupUpdateData.setParentID( (GUID)value );
    }
}
