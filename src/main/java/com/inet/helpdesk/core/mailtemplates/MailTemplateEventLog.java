package com.inet.helpdesk.core.mailtemplates;

import com.inet.classloader.translations.LanguageUtils;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.EventLog;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nonnull;

/**
 * Definition of mail templates changes for event log.
 */
public enum MailTemplateEventLog
{
    /**
     * A new Template in an yet existing file was added.
     */
    MailTemplateAdded,
    /**
     * A previously existing Template was changed.
     */
    MailTemplateChanged,
    /**
     * A Template was deleted.
     */
    MailTemplateDeleted,
    /**
     * A set of templates was deleted.
     */
    MailTemplateSetDeleted,
    /**
     * All templates for one language were deleted.
     */
    MailTemplateLangDeleted,
    /**
     * A set of templates was added.
     */
    MailTemplateSetAdded,
    /**
     * A new Language was added.
     */
    MailTemplateLangAdded;

    /**
     * One log named "helpdesktemplate" is shared by all constants; the constant passed to log()
     * marks the event type.
     */
    private static final EventLog<MailTemplateEventLog> EVENT_LOG = EventLog.register( "helpdesktemplate" );

    /**
     * Log a template-based event.
     * 
     * @param mailtemplate the template
     * @param type its type
     */
    public void log( MailTemplateData mailtemplate, @Nonnull MailTemplatesManager.ExtType type )
    {
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        Map<String, String> data = new HashMap<>();
        data.put( "Name", mailtemplate.getName() );
        data.put( "Set", mailtemplate.getSet() );
        data.put( "Lang", mailtemplate.getLang() );
        data.put( "Format", type.name() );
        // The message key is the constant name plus ".type", e.g. MailTemplateChanged gives
        // "eventlog.MailTemplateChanged.type"; its arguments are the template name and the
        // translated format name. The outer message uses the JVM default locale, not the current
        // user's.
        String msg = DefaultMailTemplates.MSG.getMsg( Locale.getDefault(), "eventlog." + this.name() + ".type",
                                                      mailtemplate.getName(),
                                                      DefaultMailTemplates.MSG.getMsg( "eventlog.format."
                                                          + type.name() ) );
        EVENT_LOG.log( this, userAccount, msg, new Json().toJson( data ), mailtemplate.getName() );
    }

    /**
     * Log the added, deleted and changed formats between the old and the new version of a template.
     * 
     * @param data the new template
     * @param oldData old template
     */
    public static void logChanges( MailTemplateData data, MailTemplateData oldData )
    {
        // Each format is compared on its own: empty to filled logs an add, filled to empty a
        // delete, filled to a different filled text a change. Equal or both empty texts log
        // nothing, so one call logs zero to two events. Both arguments must be non-null; deletions
        // are logged with the new data's name, set and language.
        if( StringFunctions.isEmpty( oldData.getHtmlData() ) && !StringFunctions.isEmpty( data.getHtmlData() ) )
        {
            MailTemplateEventLog.MailTemplateAdded.log( data, MailTemplatesManager.ExtType.html );
        }
        if( StringFunctions.isEmpty( oldData.getTextData() ) && !StringFunctions.isEmpty( data.getTextData() ) )
        {
            MailTemplateEventLog.MailTemplateAdded.log( data, MailTemplatesManager.ExtType.txt );
        }
        if( !StringFunctions.isEmpty( oldData.getHtmlData() ) && StringFunctions.isEmpty( data.getHtmlData() ) )
        {
            MailTemplateEventLog.MailTemplateDeleted.log( data, MailTemplatesManager.ExtType.html );
        }
        if( !StringFunctions.isEmpty( oldData.getTextData() ) && StringFunctions.isEmpty( data.getTextData() ) )
        {
            MailTemplateEventLog.MailTemplateDeleted.log( data, MailTemplatesManager.ExtType.txt );
        }
        if( !StringFunctions.isEmpty( oldData.getHtmlData() ) && !StringFunctions.isEmpty( data.getHtmlData() )
            && !oldData.getHtmlData().equals( data.getHtmlData() ) )
        {
            MailTemplateEventLog.MailTemplateChanged.log( data, MailTemplatesManager.ExtType.html );
        }
        if( !StringFunctions.isEmpty( oldData.getTextData() ) && !StringFunctions.isEmpty( data.getTextData() )
            && !oldData.getTextData().equals( data.getTextData() ) )
        {
            MailTemplateEventLog.MailTemplateChanged.log( data, MailTemplatesManager.ExtType.txt );
        }
    }

    /**
     * Template-SET event without language defined.
     * 
     * @param setName of the set
     */
    public void logSet( String setName )
    {
        String setDisplay = setName;
        // setName must not be null. Only the display text is translated; the JSON data keeps the
        // raw name "default".
        if( setName.equals( "default" ) )
        {
            setDisplay = DefaultMailTemplates.MSG.getMsg( Locale.getDefault(), "eventlog.default" );
        }
        Map<String, String> data = new HashMap<>();
        data.put( "Set", setName );
        // Unlike log(), the key has no ".type" suffix: "eventlog." plus the constant name.
        String msg = DefaultMailTemplates.MSG.getMsg( Locale.getDefault(), "eventlog." + this.name(), setDisplay );
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        EVENT_LOG.log( this, userAccount, msg, new Json().toJson( data ), setDisplay );
    }

    /**
     * Template-Lang event for a complete language with all templates.
     * 
     * @param setName of the set to lookup, if set to <code>default</code> the translated default name is inserted in
     *            the event message.
     * @param langName the language code
     */
    public void logLang( String setName, String langName )
    {
        if( setName.equals( "default" ) )
        {
            // Here the translated label replaces setName itself, so it goes into both the message
            // and the JSON data.
            setName = DefaultMailTemplates.MSG.getMsg( Locale.getDefault(), "eventlog.default" );
        }
        String langDisplay = langName;
        if( langName.equals( "default" ) )
        {
            langDisplay = DefaultMailTemplates.MSG.getMsg( Locale.getDefault(), "eventlog.default" );
        }
        else
        {
            // A language code not found among the additional languages is shown as the code
            // itself.
            List<LocalizedKey> additionalLanguages = LanguageUtils.getAdditionalLanguages( Set.of() );
            Optional<LocalizedKey> first = additionalLanguages.stream()
                                                              .filter( l -> l.getKey().equals( langName ) )
                                                              .findFirst();
            if( first.isPresent() )
            {
                langDisplay = first.get().getDisplayName();
            }
        }
        Map<String, String> data = new HashMap<>();
        data.put( "Set", setName );
        data.put( "Lang", langName );
        // Argument order: language display name first, then set name.
        String msg = DefaultMailTemplates.MSG.getMsg( Locale.getDefault(), "eventlog." + this.name(),
                                                      langDisplay,
                                                      setName );
        UserAccount userAccount = UserManager.getInstance().getCurrentUserAccount();
        EVENT_LOG.log( this, userAccount, msg, new Json().toJson( data ), langDisplay );
    }
}
