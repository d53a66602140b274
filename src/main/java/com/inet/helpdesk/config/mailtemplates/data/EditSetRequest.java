package com.inet.helpdesk.config.mailtemplates.data;

/**
 * Names a template set to create or delete.
 */
public class EditSetRequest
{
    private String set;

    /**
     * @return the name of the template set
     */
    public String getSet()
    {
        return set;
    }
}
