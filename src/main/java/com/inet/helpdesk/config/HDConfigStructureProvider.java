package com.inet.helpdesk.config;

import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.ConfigurationManager;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.lib.json.Json;

/**
 * Provides the server settings of the HelpDesk: the list of the mail accounts that are read
 * ({@link EmailAccountListConfigProperty}), the connection test of an account's dialog and the
 * saving of the changed list.
 */
public class HDConfigStructureProvider extends AbstractStructureProvider
{
    /** The group of the mail accounts, shown by the server page. */
    public static final String      GROUP_MAILACCOUNTS        = "mailaccounts";

    private static final String     CATEGORY_MAILACCOUNTS     = "helpdesk.main.mailaccounts";

    private static final String     PROP_GROUP_MAILACCOUNTS   = "helpdesk.main.mailaccounts.main";

    /** The action of the account dialog that tests the connection. */
    private static final String     ACTION_TESTEMAIL          = "helpdesk.testemail";

    /** The fields of the account dialog that the connection test reads. */
    private static final String[]   CONNECTION_FIELDS         = { "id", "provider", "refreshToken", "account", "host", "protocol", "port", "portIMAP",
                    "portIMAPSSL", "portPOP3", "portPOP3SSL", "password", "accountEmail", "preventPlainAuth", "preventNtlmAuth" };

    private final ConnectionFactory connectionFactory;

    /**
     * @param connectionFactory the database of the priorities offered in the account dialog
     */
    public HDConfigStructureProvider( ConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        groups.add( new ConfigGroup( 110, GROUP_MAILACCOUNTS, translate( settings, GROUP_MAILACCOUNTS ) ) );
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        if( GROUP_MAILACCOUNTS.equals( groupKey ) )
        {
            categories.add( new ConfigCategory( 100, CATEGORY_MAILACCOUNTS, translate( settings, "EmailKonten" ), "mail.accounts" ) );
        }
    }

    @Override
    @Nullable
    public URL getCategoryIcon( @Nonnull String categoryKey )
    {
        return CATEGORY_MAILACCOUNTS.equals( categoryKey ) ? getClass().getResource( "/com/inet/helpdesk/images/config/mailaccounts_48.png" ) : null;
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        if( CATEGORY_MAILACCOUNTS.equals( categoryKey ) )
        {
            propertyGroups.add( new ConfigPropertyGroup( 100, PROP_GROUP_MAILACCOUNTS ) );
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        if( PROP_GROUP_MAILACCOUNTS.equals( propertyGroupKey ) )
        {
            properties.add( new EmailAccountListConfigProperty( 100, advanced, settings, connectionFactory, translator( settings ) ) );
        }
    }

    /**
     * The test action of the account dialog connects to the account with the dialog's values and
     * reports the success, or the failure as a refused value.
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditions,
                          @Nonnull ConfigStructureSettings settings )
    {
        if( !ACTION_TESTEMAIL.equals( categoryKey ) )
        {
            return;
        }
        HashMap<String, String> row = new HashMap<>();
        for( String field : CONNECTION_FIELDS )
        {
            String value = settings.getChangedValue( field );
            if( value != null )
            {
                row.put( field, value );
            }
        }
        row.putIfAbsent( "protocol", EmailProtocol.IMAP.name() );
        row.put( "priority", "" );
        Translator translator = translator( settings );
        EmailAccount account = EmailAccountListConfigProperty.toEmailAccount( row, translator, storedAccounts( settings ) );
        String error = EmailAccountListConfigProperty.checkEmailAccountConnection( account );
        if( error.isEmpty() )
        {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Info, translate( settings, "helpdesk.testemail.success" ), ACTION_TESTEMAIL ) );
        }
        else
        {
            messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "helpdesk.testemail.error", error ), ACTION_TESTEMAIL ) );
        }
    }

    /**
     * Saves the changed mail-account list: the rows become accounts (a masked refresh token is
     * taken from the stored account with the same id), stored as JSON under the monitor of the
     * {@link EmailAccountSaver}, which writes the refresh tokens the sign-in renews.
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        if( !HDConfigKeys.MAIL_ACCOUNTS.getKey().equals( key ) )
        {
            return super.save( key, value, settings );
        }
        synchronized( EmailAccountSaver.getMonitor() )
        {
            EmailAccountList accounts = EmailAccountListConfigProperty.convertToList( value, translator( settings ), storedAccounts( settings ) );
            ConfigurationManager.getInstance().getCurrent().put( HDConfigKeys.MAIL_ACCOUNTS, new Json().toJson( accounts ) );
        }
        return ConfigStructure.SaveState.SAVE;
    }

    /**
     * @param settings the values
     * @return the stored mail accounts
     */
    @Nonnull
    private static EmailAccountList storedAccounts( ConfigStructureSettings settings )
    {
        return EmailAccountList.valueOf( settings.getOriginalValue( HDConfigKeys.MAIL_ACCOUNTS ) );
    }

    /**
     * @param settings the values, whose locale is used
     * @return the translator of the texts of the mail-account list
     */
    private Translator translator( ConfigStructureSettings settings )
    {
        return keyAndArgs -> translate( settings, keyAndArgs[0], (Object[])Arrays.copyOfRange( keyAndArgs, 1, keyAndArgs.length ) );
    }
}
