package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * The users and groups an auto text is shared with, as the JSON text of a list of
 * {@link com.inet.helpdesk.config.TargetEntry}.
 */
@JsonData
public class AutoTextGroupsDescription
{
    private String value;

    /**
     * @return the JSON text of the list of targets, may be null or empty for none
     */
    public String getValue()
    {
        return value;
    }

    /**
     * @param value the JSON text of the list of targets
     */
    public void setValue( String value )
    {
        this.value = value;
    }
}
