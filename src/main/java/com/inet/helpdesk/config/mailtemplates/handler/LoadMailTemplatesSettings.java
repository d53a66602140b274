/*
 * Builds the data for the template settings page: one key per template set that
 * MailTemplatesManager lists, and the languages that can be added. Each set keeps its raw name as
 * its key. Only the default set gets a translated display name.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.classloader.translations.LanguageUtils;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.config.mailtemplates.data.LoadMailTemplatesSettingsResponse;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Loads the template sets (the default set with its translated name) and the languages a set can get.
 */
public class LoadMailTemplatesSettings extends ServiceMethod<Void, LoadMailTemplatesSettingsResponse>
{

    @Override
    public String getMethodName()
    {
        return "mailtemplates.loadmailtemplatessettings";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public LoadMailTemplatesSettingsResponse invoke( HttpServletRequest req, HttpServletResponse resp, Void payload )
                    throws IOException
    {
        // The sets keep the order in which listSets returns them.
        List<LocalizedKey> sets = new ArrayList<>();
        for( String set : MailTemplatesManager.listSets() )
        {
            // For example, the set equal to MailTemplatesManager.DEFAULT is labelled with the
            // translated "mailtemplates.default" message. A set named "custom" shows "custom" as
            // both key and label.
            sets.add( new LocalizedKey( set, MailTemplatesManager.DEFAULT.equals( set ) ? DefaultMailTemplates.MSG.getMsg( "mailtemplates.default" ) : set ) );
        }
        // The language list comes from LanguageUtils with an empty set as its argument, so it does
        // not depend on any one template set.
        return new LoadMailTemplatesSettingsResponse( sets, LanguageUtils.getAdditionalLanguages( Set.of() ) );
    }

}
