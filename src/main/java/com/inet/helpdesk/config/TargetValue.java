package com.inet.helpdesk.config;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import com.inet.annotations.JsonData;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The users and groups a setting is given to (for example who may use an ITIL type), as the client's
 * user and group selection shows and sends them: a list of targets, each with its kind, id and
 * display name.
 */
@JsonData
public class TargetValue
{
    private List<Target> targets = new ArrayList<>();

    /**
     * A user or group.
     */
    @JsonData
    public static class Target
    {
        private Type   type;

        private GUID   id;

        private String displayName;

        /**
         * @param type whether it is a user or a group
         * @param id the id of the user or group
         * @param displayName the name shown, null if the user or group does not exist
         */
        public Target( Type type, GUID id, String displayName )
        {
            this.type = type;
            this.id = id;
            this.displayName = displayName;
        }
    }

    /**
     * @param receivers the ids of the users and groups by kind, may be null
     * @return the value with the display names of the users and groups
     */
    public static TargetValue getValue( Map<Type, Set<GUID>> receivers )
    {
        TargetValue value = new TargetValue();
        if( receivers != null )
        {
            for( Map.Entry<Type, Set<GUID>> entry : receivers.entrySet() )
            {
                if( entry.getValue() == null )
                {
                    continue;
                }
                for( GUID id : entry.getValue() )
                {
                    value.targets.add( new Target( entry.getKey(), id, getDisplayName( entry.getKey(), id ) ) );
                }
            }
        }
        return value;
    }

    /**
     * @param json a value as JSON, may be null or empty
     * @return the ids of the users and groups by kind; empty for no value
     */
    public static Map<Type, Set<GUID>> getReceivers( String json )
    {
        Map<Type, Set<GUID>> receivers = new EnumMap<>( Type.class );
        TargetValue value = json == null || json.trim().isEmpty() ? null : new Json().fromJson( json, TargetValue.class );
        if( value != null && value.targets != null )
        {
            for( Target target : value.targets )
            {
                if( target.type != null && target.id != null )
                {
                    receivers.computeIfAbsent( target.type, t -> new LinkedHashSet<>() ).add( target.id );
                }
            }
        }
        return receivers;
    }

    private static String getDisplayName( Type type, GUID id )
    {
        if( type == Type.user )
        {
            UserAccount account = UserManager.getInstance().getUserAccount( id );
            return account == null ? null : account.getDisplayName();
        }
        UserGroupInfo group = UserGroupManager.getInstance().getGroup( id );
        return group == null ? null : group.getDisplayName();
    }
}
