/*
 * Persists the general settings of the mail template page: the sub-template order, the mail
 * format, whether automatic mails go to the originator, and the template set for automatic mails.
 * All four values are put into one configuration and written with a single flush.
 */
package com.inet.helpdesk.config.mailtemplates.handler;

import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.mailtemplates.data.MailConfigSettingsData;
import com.inet.http.ClientMessageException;
import com.inet.remote.gui.angular.ServiceMethod;

import java.io.IOException;
import java.util.prefs.BackingStoreException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SaveMailConfigSettings extends ServiceMethod<MailConfigSettingsData, Void> {

    /**
     * {@inheritDoc}
     */
    @Override
    public String getMethodName() {
        return "mailtemplates.savemailconfigsettings";
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public short getMethodType() {
        return 1;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Void invoke(HttpServletRequest req, HttpServletResponse resp, MailConfigSettingsData request)
                                                                                                throws IOException {
        ConfigurationManager man = ConfigurationManager.getInstance();
        Configuration config = man.getCurrent();
        // When a recovery configuration is named, the values go into it instead of into the
        // current configuration.
        if (ConfigurationManager.getRecoveryConfiguration() != null) {
            config = man.get(ConfigurationManager.getRecoveryConfiguration());
        }
        config.put(HDConfigKeys.SUBTEMPLATE_ORDER, request.getOrder());
        config.put(HDConfigKeys.MAIL_FORMAT, request.getFormat());

        config.put(HDConfigKeys.AUTOMAIL_SEND_TO_ORIGINATOR, request.getToorginator());
        config.put(HDConfigKeys.AUTOMAIL_TEMPLATE_SET, request.getSet());

        // The puts alone do not persist anything; flush writes all four keys, and a backing-store
        // failure reaches the client as a message carrying the exception's localized text.
        try {
            config.flush();
        } catch (BackingStoreException e) {
            throw new ClientMessageException(e.getLocalizedMessage());
        }

        return null;
    }

}
