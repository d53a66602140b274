/*
 * Answers the editor's request for one stored template. The name is checked first. The template of
 * the given set and language is then fetched and handed to MailTemplatesHelper, which splits it
 * into a subject and a body for each version.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesEditorRequest;
import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesEditorResponse;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads a stored template into the editor; a template that is not stored yet comes empty.
 */
public class LoadMailTemplatesEditor extends ServiceMethod<LoadMailTemplatesEditorRequest, LoadMailTemplatesEditorResponse>
{

    @Override
    public String getMethodName()
    {
        return "mailtemplates.loadmailtemplateseditor";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public LoadMailTemplatesEditorResponse invoke( HttpServletRequest req, HttpServletResponse resp,
                    LoadMailTemplatesEditorRequest payload ) throws IOException
    {
        // An invalid name throws a ClientMessageException here, so getTemplate is only reached
        // with a name that isValidName accepts.
        MailTemplatesHelper.checkInvalidName( payload.getName() );
        // The set and language are passed on as the client sent them.
        return MailTemplatesHelper.toEditorData( MailTemplatesManager.getTemplate( payload.getName(), payload.getSet(), payload.getLang() ) );
    }

}
