package com.inet.helpdesk.config.mailtemplates.data;

import com.inet.helpdesk.config.mailtemplates.handler.MailTemplateDescription;

import java.util.ArrayList;

/**
 * The templates of a set and language, with the languages of the set.
 */
public class LoadMailTemplatesResponse
{
    private ArrayList<MailTemplateDescription> templates;

    private ArrayList<String> availableLang;

    /**
     * @param templates the templates
     */
    public LoadMailTemplatesResponse( ArrayList<MailTemplateDescription> templates )
    {
        this.templates = templates;
    }

    /**
     * @param availableLang the languages of the set
     */
    public void setAvailableLang( ArrayList<String> availableLang )
    {
        this.availableLang = availableLang;
    }
}
