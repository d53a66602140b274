package com.inet.helpdesk.config.mailtemplates.handler;

/**
 * A template as the template list shows it.
 */
public class MailTemplateDescription
{
    private String name;

    private String description;

    private String set;

    private String lang;

    /**
     * @param name the template name
     */
    public MailTemplateDescription( String name )
    {
        this.name = name;
    }

    /**
     * @return the template name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @return the description, null for a template that is not shipped
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @param description the description
     */
    public void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * @param set the template set
     */
    public void setSet( String set )
    {
        this.set = set;
    }

    /**
     * @param lang the language code, or "default"
     */
    public void setLang( String lang )
    {
        this.lang = lang;
    }
}
