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
     * @param description the description of the template
     */
    public void setDescription( String description )
    {
        this.description = description;
    }

    /**
     * @param subTemplate whether the template is a sub template
     */
    public void setSubTemplate( boolean subTemplate )
    {
        this.subTemplate = subTemplate;
    }

    /**
     * @param htmlSubject the subject of the HTML version
     */
    public void setHtmlSubject( String htmlSubject )
    {
        this.htmlSubject = htmlSubject;
    }

    /**
     * @param htmlData the body of the HTML version
     */
    public void setHtmlData( String htmlData )
    {
        this.htmlData = htmlData;
    }

    /**
     * @param textSubject the subject of the text version
     */
    public void setTextSubject( String textSubject )
    {
        this.textSubject = textSubject;
    }

    /**
     * @param textData the body of the text version
     */
    public void setTextData( String textData )
    {
        this.textData = textData;
    }

    /**
     * @param textGenerated whether the text version is generated from the HTML version
     */
    public void setTextGenerated( boolean textGenerated )
    {
        this.textGenerated = textGenerated;
    }
}
