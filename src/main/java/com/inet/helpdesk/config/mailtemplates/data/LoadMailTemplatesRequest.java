package com.inet.helpdesk.config.mailtemplates.data;

/**
 * Asks for the templates of a set and language.
 */
public class LoadMailTemplatesRequest
{
    private String set;

    private String lang;

    private String searchTerm;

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

    /**
     * @return the text to filter the templates by, empty for all
     */
    public String getSearchTerm()
    {
        return searchTerm;
    }
}
