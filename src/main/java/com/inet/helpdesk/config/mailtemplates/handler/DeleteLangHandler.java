/*
 * Service method mailtemplates.deletelang: removes one language from a set of e-mail templates
 * through MailTemplatesManager, using the set and language given in the request.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.EditLangRequest;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delete a language from a set of e-mail templates.
 */
public class DeleteLangHandler extends ServiceMethod<EditLangRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "mailtemplates.deletelang";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse resp, EditLangRequest payload ) throws IOException
    {
        // Set and language go straight from the payload to the manager. The handler checks nothing
        // itself and always returns null.
        MailTemplatesManager.removeLanguage( payload.getSet(), payload.getLang() );
        return null;
    }

}
