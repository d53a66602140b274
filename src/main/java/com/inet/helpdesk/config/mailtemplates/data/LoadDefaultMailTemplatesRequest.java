package com.inet.helpdesk.config.mailtemplates.data;

/**
 * Asks for the shipped templates that a set and language do not have yet.
 */
public class LoadDefaultMailTemplatesRequest
{
    private String set;

    private String lang;

    /**
     * @return the name of the template set
     */
    public String getSet()
    {
        return set;
    }

    /**
     * @return the language code, or "default"
     */
    public String getLang()
    {
        return lang;
    }
}
