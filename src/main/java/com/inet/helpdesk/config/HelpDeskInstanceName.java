package com.inet.helpdesk.config;

/**
 * The name of this server's configuration among the configurations of the host: the system
 * property "helpdesk.instancename" if it is set, else "HelpDesk".
 */
public class HelpDeskInstanceName
{
    /** The system property that names the instance. */
    public static final String PROPERTY = "helpdesk.instancename";

    /**
     * @return the name of the instance
     */
    public static String get()
    {
        String name = System.getProperty( PROPERTY );
        return name == null || name.trim().isEmpty() ? "HelpDesk" : name.trim();
    }
}
