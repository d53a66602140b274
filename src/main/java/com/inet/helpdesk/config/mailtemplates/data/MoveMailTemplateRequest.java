package com.inet.helpdesk.config.mailtemplates.data;

/**
 * Asks to move or copy a template.
 */
public class MoveMailTemplateRequest
{
    private String sourceName;

    private String sourceSet;

    private String sourceLang;

    private String targetName;

    private String targetSet;

    private String targetLang;

    private boolean deleteSource;

    /**
     * @return the name of the template to move
     */
    public String getSourceName()
    {
        return sourceName;
    }

    /**
     * @return the set of the template to move
     */
    public String getSourceSet()
    {
        return sourceSet;
    }

    /**
     * @return the language of the template to move
     */
    public String getSourceLang()
    {
        return sourceLang;
    }

    /**
     * @return the name of the moved template
     */
    public String getTargetName()
    {
        return targetName;
    }

    /**
     * @return the set to move the template to
     */
    public String getTargetSet()
    {
        return targetSet;
    }

    /**
     * @return the language to move the template to
     */
    public String getTargetLang()
    {
        return targetLang;
    }

    /**
     * @return whether the template is moved (true) or copied (false)
     */
    public boolean isDeleteSource()
    {
        return deleteSource;
    }
}
