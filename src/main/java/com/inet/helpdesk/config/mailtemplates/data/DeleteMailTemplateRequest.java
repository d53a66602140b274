package com.inet.helpdesk.config.mailtemplates.data;

/**
 * Names a template to delete.
 */
public class DeleteMailTemplateRequest
{
    private String name;

    private String set;

    private String lang;

    /**
     * @return the template name
     */
    public String getName()
    {
        return name;
    }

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
