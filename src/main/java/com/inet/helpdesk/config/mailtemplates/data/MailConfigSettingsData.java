package com.inet.helpdesk.config.mailtemplates.data;

/**
 * The settings of the automatic mails.
 */
public class MailConfigSettingsData
{
    private String order;

    private String format;

    private String toorginator;

    private String set;

    /**
     * @param order the order of the sub templates
     * @param format the format of the automatic mails, "html" or "txt"
     * @param toorginator whether automatic mails also go to the originator ("true"/"false")
     * @param set the name of the template set
     */
    public MailConfigSettingsData( String order, String format, String toorginator, String set )
    {
        this.order = order;
        this.format = format;
        this.toorginator = toorginator;
        this.set = set;
    }

    /**
     * @return the order of the sub templates
     */
    public String getOrder()
    {
        return order;
    }

    /**
     * @return the format of the automatic mails, "html" or "txt"
     */
    public String getFormat()
    {
        return format;
    }

    /**
     * @return whether automatic mails also go to the originator ("true"/"false")
     */
    public String getToorginator()
    {
        return toorginator;
    }

    /**
     * @return the name of the template set
     */
    public String getSet()
    {
        return set;
    }
}
