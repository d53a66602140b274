package com.inet.helpdesk.plugin;

import com.inet.config.recovery.RecoveryConfiguration;
import com.inet.helpdesk.config.HelpDeskInstanceName;

/**
 * The configuration the recovery mode of a HelpDesk server that runs on its own starts with: the configuration of
 * its instance.
 */
public class HdStandaloneConfiguration implements RecoveryConfiguration
{
    /**
     * @return the name of the instance ({@link HelpDeskInstanceName})
     */
    @Override
    public String getConfigurationName()
    {
        return HelpDeskInstanceName.get();
    }
}
