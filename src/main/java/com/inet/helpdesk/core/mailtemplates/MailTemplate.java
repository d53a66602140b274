package com.inet.helpdesk.core.mailtemplates;

import com.inet.annotations.InternalApi;
import com.inet.plugin.NamedExtension;

/**
 * Template definition.
 */
@InternalApi
public class MailTemplate implements NamedExtension
{
    /**
     * Serves as the extension name and as the suffix of the description resource key.
     */
    private final String key;

    private String responseTo;

    private boolean includeProducer;

    private boolean subTemplate;

    private String typeDescription;

    /**
     * @param responseTo of the template
     * @param key Constant key to identify the template dynamically
     * @param typeDescription name of the flavours translation key
     */
    public MailTemplate( String responseTo, String key, String typeDescription )
    {
        // Defaults: the producer is not added and the template is a regular template.
        this( responseTo, key, typeDescription, false, false );
    }

    /**
     * @param responseTo of the template
     * @param key Constant key to identify the template dynamically
     * @param typeDescription name of the flavours translation key
     * @param includeProducer whether templates may add the producer on the end of the message
     */
    public MailTemplate( String responseTo, String key, String typeDescription, boolean includeProducer )
    {
        this( responseTo, key, typeDescription, includeProducer, false );
    }

    /**
     * @param responseTo of the template
     * @param key Constant key to identify the template dynamically
     * @param typeDescription name of the flavours translation key
     * @param includeProducer whether templates may add the producer on the end of the message
     * @param subTemplate allows to define a template as sub template (<code>true</code>) so it is not shown as regular
     *            template
     */
    public MailTemplate( String responseTo, String key, String typeDescription, boolean includeProducer,
                         boolean subTemplate )
    {
        this.responseTo = responseTo;
        this.key = key;
        this.typeDescription = typeDescription;
        this.includeProducer = includeProducer;
        this.subTemplate = subTemplate;
    }

    /**
     * The extension name is the key, so two templates with the same key share one name.
     */
    @Override
    public String getExtensionName()
    {
        return key;
    }

    @Override
    public String getDescription()
    {
        // The resource key is derived from the template key, e.g. key "x" looks up
        // "mailtemplates.defaults.x".
        return DefaultMailTemplates.MSG.getMsg( "mailtemplates.defaults." + key );
    }

    /**
     * @return the responseTo value of the template
     */
    public String getResponseTo()
    {
        return responseTo;
    }

    /**
     * @return whether templates may add the producer on the end of the message
     */
    public boolean isIncludeProducer()
    {
        return includeProducer;
    }

    /**
     * Allows to define a template as sub template, so that it is not shown as regular template.
     * 
     * @return <code>true</code> if this is a sub template
     */
    public boolean isSubTemplate()
    {
        return subTemplate;
    }

    /**
     * @return The resource key of the MailFlavour with which this template is registered.
     */
    public String getTypeDescription()
    {
        return typeDescription;
    }
}
