package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesEditorRequest;
import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesEditorResponse;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads the shipped content of a default template into the editor, for the set and language where
 * the user adds it; a name that is not shipped comes empty.
 */
public class LoadTemplateDataHandler extends ServiceMethod<LoadMailTemplatesEditorRequest, LoadMailTemplatesEditorResponse>
{

    @Override
    public String getMethodName()
    {
        return "mailtemplates.loadtemplatedata";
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
        MailTemplatesHelper.checkInvalidName( payload.getName() );
        MailTemplateData data = DefaultMailTemplates.getDefaultTemplate( payload.getName(), payload.getSet(), payload.getLang() );
        return MailTemplatesHelper.toEditorData( data != null ? data : new MailTemplateData( payload.getName(), payload.getSet(), payload.getLang() ) );
    }

}
