/*
 * Reads four mail-related helpdesk settings from the configuration and returns them together in
 * one data object: subtemplate order, mail format, the send-to-originator flag and the auto mail
 * template set.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.mailtemplates.data.MailConfigSettingsData;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Returns the mail related helpdesk configuration settings.
 */
public class LoadMailConfigSettings extends ServiceMethod<Void, MailConfigSettingsData>
{

    @Override
    public String getMethodName()
    {
        return "mailtemplates.loadmailconfigsettings";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public MailConfigSettingsData invoke( HttpServletRequest req, HttpServletResponse resp, Void payload )
            throws IOException
    {
        final ConfigurationManager man = ConfigurationManager.getInstance();
        Configuration config = man.getCurrent();
        // When a recovery configuration is set, the settings are read from it instead of the
        // current configuration.
        if( ConfigurationManager.getRecoveryConfiguration() != null )
        {
            config = man.get( ConfigurationManager.getRecoveryConfiguration() );
        }
        // Each value is returned as the raw string from config.get; no parsing or defaults are
        // applied here.
        String order = config.get( HDConfigKeys.SUBTEMPLATE_ORDER );
        String format = config.get( HDConfigKeys.MAIL_FORMAT );
        String toorginator = config.get( HDConfigKeys.AUTOMAIL_SEND_TO_ORIGINATOR );
        String set = config.get( HDConfigKeys.AUTOMAIL_TEMPLATE_SET );

        return new MailConfigSettingsData( order, format, toorginator, set );
    }

}
