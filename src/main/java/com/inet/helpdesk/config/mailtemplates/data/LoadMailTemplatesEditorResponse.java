package com.inet.helpdesk.config.mailtemplates.data;

/**
 * A template as the editor shows it: subject and body of each version.
 */
public class LoadMailTemplatesEditorResponse
{
    private String name;

    private String set;

    private String lang;

    private String description;

    private boolean subTemplate;

    private String htmlSubject;

    private String htmlData;

    private String textSubject;

    private String textData;

    private boolean textGenerated;

    /**
     * @param name the template name
     * @param set the name of the template set
     * @param lang the language code, or "default"
     */
    public LoadMailTemplatesEditorResponse( String name, String set, String lang )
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
     * @return the description of the template
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * @param description the description of the template
     */
    public void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * @return whether the template is a sub template
     */
    public boolean isSubTemplate()
    {
        return subTemplate;
    }

    /**
     * @param subTemplate whether the template is a sub template
     */
    public void setSubTemplate( boolean subTemplate )
    {
        this.subTemplate = subTemplate;
    }

    /**
     * @return the subject of the HTML version
     */
    public String getHtmlSubject()
    {
        return htmlSubject;
    }

    /**
     * @param htmlSubject the subject of the HTML version
     */
    public void setHtmlSubject( String htmlSubject )
    {
        this.htmlSubject = htmlSubject;
    }

    /**
     * @return the body of the HTML version
     */
    public String getHtmlData()
    {
        return htmlData;
    }

    /**
     * @param htmlData the body of the HTML version
     */
    public void setHtmlData( String htmlData )
    {
        this.htmlData = htmlData;
    }

    /**
     * @return the subject of the text version
     */
    public String getTextSubject()
    {
        return textSubject;
    }

    /**
     * @param textSubject the subject of the text version
     */
    public void setTextSubject( String textSubject )
    {
        this.textSubject = textSubject;
    }

    /**
     * @return the body of the text version
     */
    public String getTextData()
    {
        return textData;
    }

    /**
     * @param textData the body of the text version
     */
    public void setTextData( String textData )
    {
        this.textData = textData;
    }

    /**
     * @return whether the text version is generated from the HTML version
     */
    public boolean isTextGenerated()
    {
        return textGenerated;
    }

    /**
     * @param textGenerated whether the text version is generated from the HTML version
     */
    public void setTextGenerated( boolean textGenerated )
    {
        this.textGenerated = textGenerated;
    }
}
