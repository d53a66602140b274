package com.inet.helpdesk.usersandgroups;

import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.UserField;

import java.util.Set;
import java.util.TreeSet;

/**
 * Builds the key of the search index of the users. The index is built again whenever the key
 * differs from the key it was built with, so the key names what the index holds: the searchable user
 * fields, and whether the index is the one of the recovery mode.
 */
public class HelpDeskReindexKeyGenerator
{
    /**
     * @param useOriginalInRecoveryMode whether the index is the one used in recovery mode
     * @return the key, for example "normal;allowedactions,custom1,..."
     */
    public static String createReindexKey( boolean useOriginalInRecoveryMode )
    {
        Set<String> keys = new TreeSet<>();
        for( UserField<?> field : DynamicExtensionManager.getInstance().get( UserField.class ) )
        {
            if( field.getSearchTag() != null )
            {
                keys.add( field.getKey() );
            }
        }
        return ( useOriginalInRecoveryMode ? "recovery;" : "normal;" ) + String.join( ",", keys );
    }
}
