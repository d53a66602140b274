/*
 * Service method mailtemplates.deletemailtemplate: deletes the named mail template from one set
 * and language through MailTemplatesManager.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.DeleteMailTemplateRequest;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delete a mail template from a set of templates.
 */
public class DeleteMailTemplateHandler extends ServiceMethod<DeleteMailTemplateRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "mailtemplates.deletemailtemplate";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse resp, DeleteMailTemplateRequest payload )
                    throws IOException
    {

        // The arguments go in the order name, set, language, unlike the set-first order of the
        // other template calls. The payload values are passed unchecked.
        MailTemplatesManager.deleteTemplates( payload.getName(), payload.getSet(), payload.getLang() );

        return null;
    }

}
