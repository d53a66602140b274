package com.inet.helpdesk.config;

import java.util.Map;

import com.inet.annotations.JsonData;

/**
 * The request for a ticket value icon of a size: either an uploaded image or the stored icon of the
 * ticket value that the additional values name ("typeId" and "id").
 */
@JsonData
public class ScaledTicketValueIconRequestData
{
    private String              base64Image;

    private int                 size;

    private Map<String, Object> additionalValues;

    /**
     * @return the uploaded image as a data URL, null or empty to ask for the stored icon
     */
    public String getBase64Image()
    {
        return base64Image;
    }

    /**
     * @return the size in pixels
     */
    public int getSize()
    {
        return size;
    }

    /**
     * @return the values of the row of the ticket value, among them "typeId" and "id"
     */
    public Map<String, Object> getAdditionalValues()
    {
        return additionalValues;
    }
}
