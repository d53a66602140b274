package com.inet.helpdesk.config.autotext.data;

import com.inet.annotations.JsonData;

/**
 * The request for the edit mask of an auto text: the auto text to edit or to duplicate, none for a new one.
 */
@JsonData
public class CreateOrEditAutoTextRequest
{
    private Integer id;

    private Integer duplicateAutotextId;

    /**
     * @return the id of the auto text, null for a new one
     */
    public Integer getId()
    {
        return id;
    }

    /**
     * @return the id of the auto text that is duplicated, null if none is
     */
    public Integer getDuplicateAutotextId()
    {
        return duplicateAutotextId;
    }
}
