/*
 * Service method mailtemplates.deleteset: removes a whole set of e-mail templates through
 * MailTemplatesManager.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.EditSetRequest;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Delete a set of e-mail templates.
 */
public class DeleteSetHandler extends ServiceMethod<EditSetRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "mailtemplates.deleteset";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse resp, EditSetRequest payload ) throws IOException
    {
        // The set name from the payload is passed unchanged; this handler makes no checks and
        // returns null.
        MailTemplatesManager.removeSet( payload.getSet() );
        return null;
    }

}
