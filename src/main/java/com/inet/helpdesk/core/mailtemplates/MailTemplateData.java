package com.inet.helpdesk.core.mailtemplates;

/**
 * The content of one mail template in a set and language: the HTML and the text version. A version
 * that is not there is null. The HTML is a full document with the subject as title; the text starts
 * with the subject line and a blank line.
 */
public class MailTemplateData
{
    private String  name;

    private String  set;

    private String  lang;

    private String  htmlData;

    private String  textData;

    private boolean textGenerated;

    /**
     * @param name the template name
     * @param set the template set
     * @param lang the language code, or "default"
     */
    public MailTemplateData( String name, String set, String lang )
    {
        this.name = name;
        this.set = set;
        this.lang = lang;
    }

    /**
     * @return the template name
     */
    public String getName()
    {
        return name;
    }

    /**
     * @param name the template name
     */
    public void setName( String name )
    {
        this.name = name;
    }

    /**
     * @return the template set
     */
    public String getSet()
    {
        return set;
    }

    /**
     * @param set the template set
     */
    public void setSet( String set )
    {
        this.set = set;
    }

    /**
     * @return the language code, or "default"
     */
    public String getLang()
    {
        return lang;
    }

    /**
     * @param lang the language code, or "default"
     */
    public void setLang( String lang )
    {
        this.lang = lang;
    }

    /**
     * @return the HTML version, null if there is none
     */
    public String getHtmlData()
    {
        return htmlData;
    }

    /**
     * @param htmlData the HTML version, null for none
     */
    public void setHtmlData( String htmlData )
    {
        this.htmlData = htmlData;
    }

    /**
     * @return the text version, null if there is none
     */
    public String getTextData()
    {
        return textData;
    }

    /**
     * @param textData the text version, null for none
     */
    public void setTextData( String textData )
    {
        this.textData = textData;
    }

    /**
     * @return whether the text version was generated from the HTML version
     */
    public boolean isTextGenerated()
    {
        return textGenerated;
    }

    /**
     * @param textGenerated whether the text version was generated from the HTML version
     */
    public void setTextGenerated( boolean textGenerated )
    {
        this.textGenerated = textGenerated;
    }
}
