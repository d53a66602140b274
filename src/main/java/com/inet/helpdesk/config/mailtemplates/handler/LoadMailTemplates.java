/*
 * Returns the mail templates of one set and language as descriptions, narrowed by the request's
 * search term, together with the languages available for that set.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesRequest;
import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesResponse;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads the mail templates of a set and language as {@link MailTemplateDescription}s, filtered by the search term.
 */
public class LoadMailTemplates extends ServiceMethod<LoadMailTemplatesRequest, LoadMailTemplatesResponse>
{

    @Override
    public String getMethodName()
    {
        return "mailtemplates.loadmailtemplates";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public LoadMailTemplatesResponse invoke( HttpServletRequest req, HttpServletResponse resp,
                    LoadMailTemplatesRequest payload ) throws IOException
    {
        ArrayList<String> listTemplates = MailTemplatesManager.listTemplates( payload.getSet(), payload.getLang() );
        ArrayList<MailTemplateDescription> templates = MailTemplatesHelper
                        .templateStringToDescription( listTemplates, payload.getSet(), payload.getLang() );
        // The filter's result is not used here. It works on the same templates list that is then
        // put into the response.
        MailTemplatesHelper.filterTemplateDescriptions( payload.getSearchTerm(), templates );
        LoadMailTemplatesResponse mailTemplatesResponse = new LoadMailTemplatesResponse( templates );
        // The available languages are listed for the whole set, not only for the requested
        // language.
        mailTemplatesResponse.setAvailableLang( MailTemplatesManager.listLanguages( payload.getSet() ) );
        return mailTemplatesResponse;
    }

}
