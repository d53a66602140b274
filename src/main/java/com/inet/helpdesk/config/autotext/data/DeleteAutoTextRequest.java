package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * The request to delete an auto text.
 */
@JsonData
public class DeleteAutoTextRequest
{
    private int id;

    /**
     * @return the id of the auto text
     */
    public int getId()
    {
        return id;
    }
}
