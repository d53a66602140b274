/*
 * Lists the registered default mail templates that do not yet exist in the requested set and
 * language, and adds display names for that set and language plus the default font. The defaults
 * are the MailTemplate extensions known to the plugin manager. They are compared by extension name
 * with the template names already stored for the set and language. The key default, for either set
 * or language, is shown with a localized label. Other language keys are looked up among the
 * additional languages and fall back to the key itself.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.classloader.translations.LanguageUtils;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.helpdesk.config.mailtemplates.data.LoadDefaultMailTemplatesRequest;
import com.inet.helpdesk.config.mailtemplates.data.LoadDefaultMailTemplatesResponse;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the set and lang display name. Also the MailTemplateDescription of the not existing templates under the
 * selected set and lang
 *
 */
public class LoadDefaultMailTemplatesHandler extends ServiceMethod<LoadDefaultMailTemplatesRequest, LoadDefaultMailTemplatesResponse>
{

    @Override
    public String getMethodName()
    {
        return "mailtemplates.loaddefaultmailtemplates";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public LoadDefaultMailTemplatesResponse invoke( HttpServletRequest req, HttpServletResponse resp,
            LoadDefaultMailTemplatesRequest payload )
            throws IOException
    {
        ArrayList<MailTemplateDescription> defaultMailTemplatesDescription = new ArrayList<>();
        ArrayList<String> existingMailTemplates = MailTemplatesManager.listTemplatesNames( payload.getSet(), payload.getLang() );
        List<MailTemplate> defaultMailTemplates = ServerPluginManager.getInstance().get( MailTemplate.class );
        defaultMailTemplates.forEach( m -> {
            // Only defaults missing from the stored names are described. For example, with stored
            // names A and B and defaults A, B and C, only C is returned.
            if( !existingMailTemplates.contains( m.getExtensionName() ) )
            {
                // Each description is tied to the requested set and language and carries the
                // default template's description text.
                MailTemplateDescription mtd = new MailTemplateDescription( m.getExtensionName() );
                mtd.setDescription( m.getDescription() );
                mtd.setLang( payload.getLang() );
                mtd.setSet( payload.getSet() );
                defaultMailTemplatesDescription.add( mtd );
            }
        } );

        LoadDefaultMailTemplatesResponse loadDefaultMailTemplatesResponse = //
                        new LoadDefaultMailTemplatesResponse( defaultMailTemplatesDescription, payload.getSet(),
                                payload.getLang() );
        // set the display names of set and lang
        if( payload.getSet().equals( "default" ) )
        {
            // The literal set key default gets the localized label instead of its raw key.
            loadDefaultMailTemplatesResponse
                    .setSetDisplayName( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.maileditsettings.default" ) );
        }
        else
        {
            // Any other set is shown by its own name.
            loadDefaultMailTemplatesResponse.setSetDisplayName( payload.getSet() );
        }

        if( payload.getLang().equals( "default" ) )
        {
            loadDefaultMailTemplatesResponse
                    .setLangDisplayName( HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.maileditsettings.default" ) );
        }
        else
        {
            // Finds the requested language key among the additional languages and uses the first
            // match's display name.
            List<LocalizedKey> additionalLanguages = LanguageUtils.getAdditionalLanguages( Set.of() );

            Optional<LocalizedKey> findFirst = additionalLanguages.stream()
                    .filter( a -> a.getKey().equals( payload.getLang() ) ).findFirst();
            if( findFirst.isPresent() )
            {
                loadDefaultMailTemplatesResponse.setLangDisplayName( findFirst.get().getDisplayName() );
            }
            else
            {
                // unknown language key, use the key itself
                loadDefaultMailTemplatesResponse.setLangDisplayName( payload.getLang() );
            }
        }

        // get default font
        Font defaultFont = TicketTextFunctions.getDefaultFont();
        loadDefaultMailTemplatesResponse.setDefaultFontName( defaultFont.getFamily() );
        // The size is sent as text with a pt suffix, so a 10-point default font gives 10pt.
        loadDefaultMailTemplatesResponse.setDefaultFontSize( defaultFont.getSize() + "pt" );

        return loadDefaultMailTemplatesResponse;
    }

}
