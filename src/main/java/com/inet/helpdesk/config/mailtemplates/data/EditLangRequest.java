package com.inet.helpdesk.config.mailtemplates.data;

/**
 * Names a language of a template set.
 */
public class EditLangRequest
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
