/*
 * Service method mailtemplates.createset: adds a new set of e-mail templates through
 * MailTemplatesManager, using the set name from the request, and returns nothing.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.EditSetRequest;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Create a new set of e-mail templates.
 */
public class CreateSetHandler extends ServiceMethod<EditSetRequest, Void>
{

    @Override
    public String getMethodName()
    {
        return "mailtemplates.createset";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse resp, EditSetRequest payload ) throws IOException
    {
        // The payload's set name is handed to MailTemplatesManager.addSet unchanged, and this
        // handler makes no checks of its own.
        MailTemplatesManager.addSet( payload.getSet() );
        return null;
    }

}
