package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.helpdesk.config.mailtemplates.handler.MailTemplateDescription;

import java.util.ArrayList;

/**
 * The shipped templates that a set and language do not have yet.
 */
public class LoadDefaultMailTemplatesResponse
{
    private ArrayList<MailTemplateDescription> templates;

    private String set;

    private String lang;

    private String setDisplayName;

    private String langDisplayName;

    private String defaultFontName;

    private String defaultFontSize;

    /**
     * @param templates the templates
     * @param set the name of the template set
     * @param lang the language code, or "default"
     */
    public LoadDefaultMailTemplatesResponse( ArrayList<MailTemplateDescription> templates, String set, String lang )
    {
        this.templates = templates;
        this.set = set;
        this.lang = lang;
    }

    /**
     * @param setDisplayName the name of the set shown to the user
     */
    public void setSetDisplayName( String setDisplayName )
    {
        this.setDisplayName = setDisplayName;
    }

    /**
     * @param langDisplayName the name of the language shown to the user
     */
    public void setLangDisplayName( String langDisplayName )
    {
        this.langDisplayName = langDisplayName;
    }

    /**
     * @param defaultFontName the name of the default font
     */
    public void setDefaultFontName( String defaultFontName )
    {
        this.defaultFontName = defaultFontName;
    }

    /**
     * @param defaultFontSize the size of the default font, e.g. "10pt"
     */
    public void setDefaultFontSize( String defaultFontSize )
    {
        this.defaultFontSize = defaultFontSize;
    }
}
