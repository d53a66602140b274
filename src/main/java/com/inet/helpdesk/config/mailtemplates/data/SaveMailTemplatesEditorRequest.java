package com.inet.helpdesk.config.mailtemplates.data;

/**
 * A template as the editor saves it.
 */
public class SaveMailTemplatesEditorRequest
{
    private String name;

    private String set;

    private String lang;

    private String htmlSubject;

    private String htmlData;

    private boolean htmlChanged;

    private String textSubject;

    private String textData;

    private boolean textChanged;

    private boolean textGenerated;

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
     * @return the subject of the HTML version
     */
    public String getHtmlSubject()
    {
        return htmlSubject;
    }

    /**
     * @return the body of the HTML version
     */
    public String getHtmlData()
    {
        return htmlData;
    }

    /**
     * @return whether the HTML version was edited
     */
    public boolean isHtmlChanged()
    {
        return htmlChanged;
    }

    /**
     * @return the subject of the text version
     */
    public String getTextSubject()
    {
        return textSubject;
    }

    /**
     * @return the body of the text version
     */
    public String getTextData()
    {
        return textData;
    }

    /**
     * @return whether the text version was edited
     */
    public boolean isTextChanged()
    {
        return textChanged;
    }

    /**
     * @return whether the text version is generated from the HTML version
     */
    public boolean isTextGenerated()
    {
        return textGenerated;
    }
}
