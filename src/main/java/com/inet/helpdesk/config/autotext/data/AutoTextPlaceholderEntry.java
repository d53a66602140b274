package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * A placeholder that the edit mask of an auto text offers: the key that is written between "{" and "}" into the
 * text, and its display name.
 */
@JsonData
public class AutoTextPlaceholderEntry
{
    private String key;

    private String value;

    /**
     * @param key the key of the placeholder
     * @param value the display name of the placeholder
     */
    public AutoTextPlaceholderEntry( String key, String value )
    {
        this.key = key;
        this.value = value;
    }

    /**
     * @return the key of the placeholder
     */
    public String getKey()
    {
        return key;
    }

    /**
     * @return the display name of the placeholder
     */
    public String getValue()
    {
        return value;
    }
}
