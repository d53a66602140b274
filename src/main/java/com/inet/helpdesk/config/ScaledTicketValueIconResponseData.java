package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * A ticket value icon as a data URL, and whether it was scaled to the requested size.
 */
@JsonData
public class ScaledTicketValueIconResponseData
{
    private String  dataUrl;

    private boolean scaled;

    /**
     * @param dataUrl the icon as a data URL, null if there is none
     * @param scaled whether the icon was scaled from another size
     */
    public ScaledTicketValueIconResponseData( String dataUrl, boolean scaled )
    {
        this.dataUrl = dataUrl;
        this.scaled = scaled;
    }
}
