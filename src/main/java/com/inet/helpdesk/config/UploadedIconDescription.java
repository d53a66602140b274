package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;

/**
 * An icon of one size that the client uploaded for a ticket value.
 */
@JsonData
public class UploadedIconDescription
{
    private String data;

    /**
     * @return the image as a data URL ("data:image/png;base64,..."); empty if the icon of this size
     *         was removed
     */
    public String getData()
    {
        return data;
    }
}
