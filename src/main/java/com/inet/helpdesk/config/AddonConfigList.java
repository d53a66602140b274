package com.inet.helpdesk.config;

import java.util.Map;

/**
 * The settings of the add-ons, one map of setting names and values per add-on, stored under
 * {@link HDConfigKeys#ADDON_CONFIGS}.
 */
public class AddonConfigList extends ConfigList<Map<String, String>>
{
    private static final long serialVersionUID = 1L;

    /**
     * Reads the list from its stored form.
     * @param str the JSON array
     * @return the list, empty for null or empty input
     */
    public static AddonConfigList valueOf( String str )
    {
        return valueOf( str, AddonConfigList.class );
    }
}
