/*
 * Turns the stored mail account setting into an editable list of string maps for the settings
 * dialog, and turns edited maps back into EmailAccount objects. The constructor gets the list
 * value from getObjectListValue and a single row action from getRowAction; getRowAction defines
 * the add/edit dialog fields, and generateConditionActions adds the client-side rules that enable,
 * hide and prefill them. toEmailAccount and convertAccountsToHashMaps translate between map keys
 * and EmailAccount fields and must stay mirror images: the refresh token placeholder, the bundles
 * flag, the template label and the validation hash are encoded in one and decoded in the other.
 * Edited rows are re-validated by connecting through MailConnectionCreator in
 * checkEmailAccountConnection, which is skipped while a row's stored validation hash still
 * matches.
 */
package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigKey;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigAction;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigCondition;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigRowAction;
import com.inet.config.structure.model.ItemListConfigProperty;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.model.StyledLabelConfigProperty;
import com.inet.config.structure.provider.ConditionGenerator;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.data.ServerValuesConnector;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.usersandgroups.user.HelpDeskUserManager;
import com.inet.http.servlet.SessionStore;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.mail.api.profiles.MailProfile;
import com.inet.oauth.connection.api.config.OAuthConnectionTokenConfigProperty;
import com.inet.oauth.connection.api.token.OauthAccessTokenManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.shared.servlet.ProxyHttpServletRequest;
import com.inet.usersandgroups.api.user.UserAccount;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.Folder;

import srv.mail.AutoMail;
import srv.mail.MailConnectionCreator;

/**
 * A list-valued config property for the mail accounts setting; rows are string maps, and a single
 * row action describes the dialog used to add or edit a row.
 */
@JsonData
class EmailAccountListConfigProperty extends ItemListConfigProperty
{
  /**
   * Keys of the per-account string maps exchanged with the client; the same strings are the keys
   * of the dialog properties built in getRowAction, so renaming one side breaks the other.
   */
  private final static String ID = "id";

  private final static String PROVIDER = "provider";

  private final static String PROVIDER_DISPLAY_NAME = "providerDisplayName";

  private final static String REFRESH_TOKEN = "refreshToken";

  private final static String PROFILE_SCOPE = "profileScope";

  private final static String PROFILE_PROVIDER = "profileProvider";

  private final static String ACCOUNT = "account";

  private final static String HOST = "host";

  private final static String PROTOCOL = "protocol";

  private final static String FROM_NAME = "fromName";

  private final static String FROM = "from";

  private final static String PASSWORD = "password";

  private final static String ACCOUNT_EMAIL = "accountEmail";

  private final static String PREVENT_PLAIN_AUTH = "preventPlainAuth";

  private final static String PREVENT_NTLM_AUTH = "preventNtlmAuth";

  /**
   * Appended to a protocol name to form the combined select option, e.g. "IMAP + SSL";
   * setEmailAccountProtocolAndSsl strips it again and turns it into the SSL flag.
   */
  private final static String SSL_SUFFIX = " + SSL";

  /**
   * Preconfigured owner for email accounts
   */
  public static final String FALLBACK_OWNER = "fallbackOwner";

  /**
   * Only existing tickets can receive emails. Ticket will not be created
   */
  public static final String ONLY_EXISTING_TICKETS = "onlyExistingTickets";

  /**
   * Serves both as the key of a dialog property and as the translation key for its text.
   */
  private static final String ERR_BAD_PUBLIC_URL = "mail.error.badPublicUrl";

  /**
   * @param sortId sort id
   * @param advanced true for all settings, or false for easy config tab
   * @param settings the setting for config translation
   * @param connectionFactory the database connection
   * @param translator the translaor for the defrent names
   */
  EmailAccountListConfigProperty( int sortId,
                                  boolean advanced,
                                  ConfigStructureSettings settings,
                                  ConnectionFactory connectionFactory,
                                  Translator translator )
  {
    // Java evaluates the arguments left to right, so getObjectListValue, including any connection
    // checks for edited rows, runs before getRowAction builds the dialog definition.
    super( sortId, HDConfigKeys.MAIL_ACCOUNTS.getKey(), "MAIL_ACCOUNTS", getObjectListValue( settings, translator ), //
           translator.translate( "mailaccounts.add.new" ), new ConfigRowAction[]{
               getRowAction( advanced, settings, connectionFactory, translator )} );
  }

  /**
   * Returns the edited rows if the user changed the setting, otherwise the stored accounts
   * converted to maps. Edited rows are re-validated only when their fingerprint differs from the
   * validationHashCode they carry, and the new hash and error message are written back into the
   * same maps.
   */
  static Object getObjectListValue( ConfigStructureSettings settings, Translator translator )
  {
    String valueStr = settings.getOriginalValue( HDConfigKeys.MAIL_ACCOUNTS );
    // The parsed original list is also handed to toEmailAccount, where it supplies refresh tokens
    // that were masked before being sent to the client.
    EmailAccountList originalEmailAccountList = new Json().fromJson( valueStr, EmailAccountList.class, new HashMap<>() );

    for( EmailAccount ea : originalEmailAccountList )
    {
      String provider = ea.getProvider();
      String refreshToken = ea.getRefreshToken();
      // Only accounts with both a provider and a refresh token take part; plain password accounts
      // are skipped here.
      if( !StringFunctions.isEmpty( provider ) && !StringFunctions.isEmpty( refreshToken ) )
      {
        // get a common accessToken to trigger the OauthAccessTokenManager's EmailAccountSaver
        // that will clear EmailAccount errorMessage if it is now working
        MailProfile sendProfile = MailProfile.getProfile( provider );
        if( sendProfile != null )
        {
          try
          {
            // Any failure is swallowed, so one broken OAuth account neither stops the loop nor
            // prevents the config page from being built.
            OauthAccessTokenManager.getAccessToken( sendProfile.getOauthProvider(), refreshToken, 30 * 60,
                                                    new EmailAccountSaver( ea ) );
          }
          catch( Throwable e )
          {
          }
        }
      }
    }
    // Null when the user has not edited the mail accounts value in this session; then the stored
    // list is returned unchanged in map form.
    HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.MAIL_ACCOUNTS, HashMap[].class );
    if( changedValue != null )
    {
      // we only need to check validation errors if the user input actually changed
      for( HashMap<String, String> account : changedValue )
      {
        // reevaluate the validation
        Integer validationHashCode = null;
        try
        {
          // A missing or non-numeric hash leaves validationHashCode null, which forces the
          // connection check below.
          validationHashCode = Integer.parseInt( account.get( "validationHashCode" ) );
        }
        catch( Exception e )
        {
        }
        EmailAccount ea = toEmailAccount( account, translator, originalEmailAccountList );
        // make sure old errors are cleared when checking for new errors
        ea.setErrorMessage( null );
        // The hash is taken with errorMessage set to null, exactly as in
        // convertAccountsToHashMaps, so a stored error text never changes the fingerprint and an
        // unchanged row is not re-checked just because it carries an error.
        int currentValidationHashCode = ea.hashCode();
        // The Integer is unboxed for the comparison; a row whose fields still hash to the stored
        // value keeps its previous errorMessage and skips the slow connection test.
        if( validationHashCode == null || validationHashCode != currentValidationHashCode )
        {
          account.put( "validationHashCode", String.valueOf( currentValidationHashCode ) );
          // check email connection for config
          if( MailProfile.XOAUTH2 )
          {
            MailProfile profile = MailProfile.getProfile( ea.getProvider() );
            if( profile != null )
            {
              // Keeps the shown provider name in step with the selected profile, since the client
              // only sends the provider key.
              account.put( PROVIDER_DISPLAY_NAME, profile.getDisplayName() );
            }
          }
          // The result is "" on success, so the errorMessage key ends up empty rather than absent,
          // which clears an earlier error on the client.
          String errorMsg = checkEmailAccountConnection( ea );
          account.put( "errorMessage", errorMsg );
        }
      }
      // The returned maps are the same objects that were parsed from the changed value, now
      // carrying updated validationHashCode and errorMessage entries.
      return changedValue;
    }
    return convertAccountsToHashMaps( originalEmailAccountList, translator );
  }

  /**
   * Builds an EmailAccount from one client row. The entry must contain priority and protocol keys,
   * since both are dereferenced without a null check. The entry itself is also modified by
   * setPortForProtocol.
   */
  static EmailAccount toEmailAccount( HashMap<String, String> entry,
                                      Translator translator,
                                      @Nonnull EmailAccountList originalEmailAccountList )
  {
    // Index of stored accounts by id, used only to restore a masked refresh token; with duplicate
    // ids the later account wins.
    Map<String, EmailAccount> originalAccounts = new HashMap<>();
    for( EmailAccount ea : originalEmailAccountList )
    {
      originalAccounts.put( ea.getID(), ea );
    }
    // Copies the port of the protocol-specific field into "port" and drops literal "null" values
    // before any field is read.
    setPortForProtocol( entry );
    EmailAccount ea = new EmailAccount();
    String id = entry.get( ID );
    // A row without id is a new account and receives a fresh GUID here, so it gets a new id each
    // time it is converted.
    if( StringFunctions.isEmpty( id ) )
    {
      id = GUID.generateNew().toString();
    }
    ea.setId( id );
    ea.setProvider( entry.get( PROVIDER ) );
    String refreshToken = entry.get( REFRESH_TOKEN );
    // convertAccountsToHashMaps sends "xxxxxx" instead of a stored token; it is swapped back for
    // the stored token of the account with the same id. If no stored account has that id, the
    // placeholder itself is kept.
    if( "xxxxxx".equals( refreshToken ) )
    {
      // restore refresh token that was not sent to client
      EmailAccount original = originalAccounts.get( id );
      if( original != null )
      {
        refreshToken = original.getRefreshToken();
      }
    }
    ea.setRefreshToken( refreshToken );
    ea.setAccount( entry.get( ACCOUNT ) );
    try
    {
      String categoryPath = entry.get( "category" );
      // The category path shown in the dialog is resolved to an id; on SQLException the error is
      // logged and the category id stays unset.
      Integer categoryId = CategoryManager.getInstance().findOrCreateCategory( categoryPath, true );
      ea.setCategoryId( categoryId );
    }
    catch( SQLException e )
    {
      HDLogger.error( e );
    }
    ea.setErrorMessage( entry.get( "errorMessage" ) );
    // Only the exact string "true" counts; any other value, including null, gives false. The same
    // rule holds for newUser and the two prevent flags.
    ea.setCreateDomain( "true".equals( entry.get( "createDomain" ) ) );
    ea.setFrom( entry.get( FROM ) );
    ea.setFromName( entry.get( FROM_NAME ) );
    ea.setAccountEmailAddress( entry.get( ACCOUNT_EMAIL ) );
    ea.setHost( entry.get( HOST ) );
    ea.setNewUser( "true".equals( entry.get( "newUser" ) ) );
    // The dialog shows a positive "bundles" flag while the account stores noBundles: true becomes
    // "" and anything else becomes "*"; convertAccountsToHashMaps reverses this.
    ea.setNoBundles( Boolean.valueOf( entry.get( "bundles" ) ) ? "" : "*" );
    ea.setPasswordDecoded( entry.get( PASSWORD ) );
    String priority = entry.get( "priority" );
    // An empty priority, as from the blank first option of the priority select, maps to 0; other
    // values must parse as int.
    ea.setPriority( priority.isEmpty() ? 0 : Integer.parseInt( priority ) );
    // entry.get(PORT) is null without adjustments in the email account dialog
    String protocol = entry.get( PROTOCOL );
    // A protocol such as "POP3 + SSL" is split into protocol POP3 and SSL true; the value must not
    // be null.
    setEmailAccountProtocolAndSsl( ea, protocol );
    ea.setPort( entry.get( "port" ) );
    setPortForProtocol( entry );
    String resID = entry.get( "resID" );
    // A missing or empty resID maps to 0, which matches the blank first resource option; Math.abs
    // turns e.g. "-3" into 3.
    int resIDNum = ( resID == null || resID.isEmpty() ) ? 0 : Integer.parseInt( resID );
    resIDNum = Math.abs( resIDNum );
    ea.setResID( resIDNum );

    // The translated "no template" label shown in the select is turned back into "" before it is
    // stored.
    ea.setTemplate( putAccountTemplate( entry.get( "template" ), translator ) );
    ea.setPreventPlainAuth( "true".equals( entry.get( PREVENT_PLAIN_AUTH ) ) );
    ea.setPreventNtlmAuth( "true".equals( entry.get( PREVENT_NTLM_AUTH ) ) );

    // The value is the JSON of a LocalizedKey; the "none" option carries an empty key, in which
    // case no fallback owner GUID is set.
    String fallbackOwnerValue = entry.get( FALLBACK_OWNER );
    if( !StringFunctions.isEmpty( fallbackOwnerValue ) )
    {
      LocalizedKey fallbackOwner = new Json().fromJson( fallbackOwnerValue, LocalizedKey.class );
      if( !StringFunctions.isEmpty( fallbackOwner.getKey() ) )
      {
        ea.setFallbackOwnerGUID( GUID.valueOf( fallbackOwner.getKey() ) );
      }
    }
    // When the key is missing or empty, the setter is not called and the account keeps its own
    // default.
    String onlyExistingTicketsValue = entry.get( ONLY_EXISTING_TICKETS );
    if( !StringFunctions.isEmpty( onlyExistingTicketsValue ) )
    {
      Boolean onlyExistingTickets = Boolean.valueOf( onlyExistingTicketsValue );
      ea.setOnlyAcceptEmailsForExistingTickets( onlyExistingTickets );
    }
    return ea;
  }

  /**
   * Builds one client row per account, with the keys the dialog properties use. The given list is
   * sorted in place by account name, case-insensitive, with null names treated as "".
   */
  static ArrayList<HashMap<String, String>> convertAccountsToHashMaps( EmailAccountList accounts,
                                                                       Translator translator )
  {
    accounts.sort( ( first, second ) -> {
      String acc1 = first.getAccount() == null ? "" : first.getAccount();
      String acc2 = second.getAccount() == null ? "" : second.getAccount();
      return acc1.compareToIgnoreCase( acc2 );
    } );
    ArrayList<HashMap<String, String>> result = new ArrayList<>();
    for( EmailAccount ea : accounts )
    {
      HashMap<String, String> entry = new HashMap<>();
      entry.put( ID, ea.getID() );
      String provider = ea.getProvider();
      if( MailProfile.XOAUTH2 )
      {
        MailProfile profile = MailProfile.getProfile( provider );
        if( profile != null )
        {
          entry.put( "providerDisplayName", profile.getDisplayName() );
          entry.put( PROFILE_SCOPE, profile.getImapScopes() );
          entry.put( PROFILE_PROVIDER, profile.getOauthProvider() );
        }
      }
      entry.put( PROVIDER, provider );
      // The real refresh token is never put into the row; "xxxxxx" only signals that one exists
      // and is mapped back in toEmailAccount.
      entry.put( REFRESH_TOKEN, StringFunctions.isEmpty( ea.getRefreshToken() ) ? "" : "xxxxxx" );
      entry.put( ACCOUNT, ea.getAccount() );
      entry.put( PASSWORD, ea.getPasswordDecoded() );
      entry.put( FROM, ea.getFrom() );
      entry.put( "errorMessage", ea.getErrorMessage() );
      entry.put( FROM_NAME, ea.getFromName() );
      entry.put( ACCOUNT_EMAIL, ea.getAccountEmailAddress() );
      try
      {
        Integer categoryId = ea.getCategoryId();
        // If the category id cannot be resolved to a path, the error is logged and the row shows
        // an empty category.
        String categoryPath = CategoryManager.getInstance().findCategoryPathOrThrow( categoryId );
        entry.put( "category", categoryPath );
      }
      catch( ServerDataException e )
      {
        HDLogger.error( e );
        entry.put( "category", "" );
      }
      // Inverse of the noBundles mapping in toEmailAccount: bundles is "true" when noBundles is
      // null or empty.
      entry.put( "bundles", "" + ( ea.getNoBundles() == null || ea.getNoBundles().isEmpty() ) );
      entry.put( "template", getAccountTemplate( ea.getTemplate(), translator ) );
      entry.put( HOST, ea.getHost() );
      // A port of 0 or less is sent as "", leaving the field blank in the dialog.
      entry.put( "port", ( ea.getPort() > 0 ) ? String.valueOf( ea.getPort() ) : "" );
      entry.put( "ssl", String.valueOf( ea.getSSL() ) );
      // Recombines protocol and SSL flag into one select value, e.g. IMAP with SSL becomes "IMAP +
      // SSL".
      if( ea.getSSL() )
      {
        entry.put( PROTOCOL, ea.getProtocol().name() + SSL_SUFFIX );
      }
      else
      {
        entry.put( PROTOCOL, ea.getProtocol().name() );
      }
      // Initialize with empty strings, the field of the current protocol is set below
      entry.put( "portIMAP", "" );
      entry.put( "portIMAPSSL", "" );
      entry.put( "portPOP3", "" );
      entry.put( "portPOP3SSL", "" );
      // Only the port field of the current protocol gets the value; e.g. POP3 with SSL on port 995
      // sets portPOP3SSL to "995" and leaves the other three blank.
      entry.put( portFieldForProtocol( entry.get( PROTOCOL ) ), entry.get( "port" ) );
      entry.put( "createDomain", String.valueOf( ea.getCreateDomain() ) );
      entry.put( "newUser", String.valueOf( ea.getNewUser() ) );
      entry.put( "priority", String.valueOf( ea.getPriority() ) );
      entry.put( "resID", String.valueOf( ea.getResID() ) );
      // The two title labels of the dialog need matching keys in every row, so they are sent with
      // empty values.
      entry.put( "titlelabel", "" );
      entry.put( "titlelabel2", "" );
      // Every row carries the translated texts for the two KeyLabel properties, because a stored
      // account uses the same keys as a new one.
      entry.put( "onlyExistingTickets.labelkey", translator.translate( "onlyExistingTickets.label" ) );
      entry.put( "onlyExistingTickets.labelkeysimple", translator.translate( "onlyExistingTickets.labelsimple" ) );
      entry.put( PREVENT_PLAIN_AUTH, String.valueOf( ea.getPreventPlainAuth() ) );
      entry.put( PREVENT_NTLM_AUTH, String.valueOf( ea.getPreventNtlmAuth() ) );

      GUID fallbackOwnerGUID = ea.getFallbackOwnerGUID();
      // Defaults to the "none" option with an empty key; it is replaced only when the GUID
      // resolves to an existing user account, so a deleted owner shows as "none".
      LocalizedKey fallbackOwner = new LocalizedKey( "", translator.translate( "fallbackOwner.none" ) );
      if( fallbackOwnerGUID != null )
      {
        UserAccount userAccount = HelpDeskUserManager.getRecoveryEnabledInstance().getUserAccount( fallbackOwnerGUID );
        if( userAccount != null )
        {
          fallbackOwner = new LocalizedKey( fallbackOwnerGUID.toString(), userAccount.getDisplayName() );
        }
      }
      entry.put( FALLBACK_OWNER, new Json().toJson( fallbackOwner ) );
      boolean onlyAcceptEmailsForExistingTickets = ea.isOnlyAcceptEmailsForExistingTickets();
      entry.put( ONLY_EXISTING_TICKETS, String.valueOf( onlyAcceptEmailsForExistingTickets ) );

      // The hash is computed with errorMessage cleared and the message restored afterwards,
      // matching the fingerprint used in getObjectListValue.
      String errorMessage = ea.getErrorMessage();
      ea.setErrorMessage( null );
      entry.put( "validationHashCode", String.valueOf( ea.hashCode() ) );
      ea.setErrorMessage( errorMessage );

      result.add( entry );
    }
    return result;
  }


  /**
   * Maps a null or empty template name to the translated "noTemplate" label for display;
   * putAccountTemplate is its inverse.
   */
  private static String getAccountTemplate( String templateName, Translator translator )
  {
    if( templateName != null && templateName.length() > 0 )
    {
      return templateName;
    }

    return translator.translate( "noTemplate" );
  }


  /**
   * Turns the translated "noTemplate" label back into ""; every other name, including null, passes
   * through unchanged.
   */
  private static String putAccountTemplate( String templateName, Translator translator )
  {
    if( translator.translate( "noTemplate" ).equals( templateName ) )
    {
      return "";
    }

    return templateName;
  }

  /**
   * Does nothing when the row has no protocol. Otherwise the value of the matching port field
   * becomes "port", and all entries whose value is the string "null" are removed.
   */
  private static void setPortForProtocol( HashMap<String, String> account )
  {
    if( account.get( PROTOCOL ) != null )
    {
      String protocol = account.get( PROTOCOL );
      String portField = portFieldForProtocol( protocol );
      String portValueString = account.get( portField );

      // A port field holding null, or the string "null", leaves "port" as it was.
      if( portField != null && portValueString != null && !portValueString.equals( "null" ) )
      {
        account.put( "port", portValueString );
      }

      // Then, remove all entries with the value "null"
      Iterator<Map.Entry<String, String>> it = account.entrySet().iterator();
      while( it.hasNext() )
      {
        Map.Entry<String, String> e = it.next();
        if( "null".equals( e.getValue() ) )
        {
          it.remove();
        }
      }
    }
  }

  /**
   * Maps the four combined protocol options to their port field keys; any other value gives null.
   * The argument must not be null, because a switch on a null String throws a
   * NullPointerException.
   */
  static String portFieldForProtocol( String protocol )
  {
    String portField = null;
    switch( protocol )
    {
      case "IMAP":
        portField = "portIMAP";
        break;
      case "IMAP + SSL":
        portField = "portIMAPSSL";
        break;
      case "POP3":
        portField = "portPOP3";
        break;
      case "POP3 + SSL":
        portField = "portPOP3SSL";
        break;
      default:
        break;
    }
    return portField;
  }

  /**
   *
   * @param value the value from client
   * @param translator translator of field
   * @param originalEmailAccountList original saved {@link EmailAccountList}
   * @return edited {@link EmailAccountList}
   */
  static EmailAccountList convertToList( String value,
                                         Translator translator,
                                         @Nonnull EmailAccountList originalEmailAccountList )
  {
    // Parses the JSON array sent by the client and converts each row with toEmailAccount, so
    // masked refresh tokens are restored from the original list.
    HashMap<String, String>[] result = new Json().fromJson( value, HashMap[].class );
    EmailAccountList list = new EmailAccountList();
    for( HashMap<String, String> entry : result )
    {
      EmailAccount ea = toEmailAccount( entry, translator, originalEmailAccountList );
      list.add( ea );
    }
    // Sorts by account name case-insensitively, null as "", the same order
    // convertAccountsToHashMaps uses for display.
    list.sort( ( first, second ) -> {
      String acc1 = first.getAccount() == null ? "" : first.getAccount();
      String acc2 = second.getAccount() == null ? "" : second.getAccount();
      return acc1.compareToIgnoreCase( acc2 );
    } );
    return list;
  }

  /**
   * Splits a combined protocol value into name and SSL flag. Example: "IMAP + SSL" ends with the
   * six-character suffix, so the first four characters give "IMAP" and SSL becomes true; "POP3"
   * gives POP3 with SSL false.
   */
  static void setEmailAccountProtocolAndSsl( EmailAccount ea, String protocol )
  {
    if( protocol.endsWith( SSL_SUFFIX ) )
    {
      protocol = protocol.substring( 0, protocol.length() - SSL_SUFFIX.length() );
      ea.setSSL( true );
    }
    else
    {
      ea.setSSL( false );
    }
    ea.setProtocol( protocol );
  }

  /**
   * Builds the add/edit dialog: six groups indexed 0 to 5, each keyed to a property list, plus the
   * condition actions. The lists are put into the properties map before they are filled; the map
   * holds those same list objects, so properties added later still appear under their group.
   */
  private static ConfigRowAction getRowAction( boolean advanced,
                                               ConfigStructureSettings settings,
                                               ConnectionFactory connectionFactory,
                                               Translator translator )
  {

    ConfigAction action = new ConfigAction( "emailaccount.new", translator.translate( "AddEmailAccount" ) );
    ConfigCategory category = new ConfigCategory( 0, "emailaccount.new", translator.translate( "EmailAccount" ),
                                                  "new-email-account" );
    ArrayList<ConfigPropertyGroup> prop = new ArrayList<>();
    prop.add( new ConfigPropertyGroup( 0, "titlelabel", "" ) );
    prop.add( new ConfigPropertyGroup( 1, "emailaccount.new.maileingang", translator.translate( "Maileingang" ) ) );
    prop.add( new ConfigPropertyGroup( 2, "emailaccount.new.anmeldeInfo", translator.translate( "AnmeldeInfo" ) ) );
    prop.add( new ConfigPropertyGroup( 3, "emailaccount.new.accountInfo", translator.translate( "AccountInfo" ) ) );
    prop.add( new ConfigPropertyGroup( 4, "emailaccount.new.ticketerstellung",
                                       translator.translate( "Ticketerstellung" ) ) );
    prop.add( new ConfigPropertyGroup( 5, "helpdesk.testemail", translator.translate( "helpdesk.testemail.title" ), //
                                       new ConfigAction( "helpdesk.testemail",
                                                         translator.translate( "helpdesk.testemail" ) ) ) );


    HashMap<String, List<ConfigProperty>> properties = new HashMap<>();
    List<ConfigProperty> accountInfo = new ArrayList<>();
    List<ConfigProperty> anmeldeInfo = new ArrayList<>();
    List<ConfigProperty> maileingang = new ArrayList<>();
    List<ConfigProperty> ticketerstellung = new ArrayList<>();

    // An anonymous ArrayList subclass with an instance initializer adds the plain title label and
    // the bold danger-styled second label.
    properties.put( "titlelabel", new ArrayList<>()
    {
      {
        add( propWith( "Label", translator.translate( "EmailKonten.title_label" ), "titlelabel", null, null ) );
        add( new StyledLabelConfigProperty( Set.of( StyledLabelConfigProperty.Style.bold,
                                                    StyledLabelConfigProperty.Style.danger ), //
                                            0, "titlelabel2", translator.translate( "EmailKonten.title_label2" ) ) );
      }
    } );
    properties.put( "emailaccount.new.accountInfo", accountInfo );
    properties.put( "emailaccount.new.anmeldeInfo", anmeldeInfo );
    properties.put( "emailaccount.new.maileingang", maileingang );
    properties.put( "emailaccount.new.ticketerstellung", ticketerstellung );
    properties.put( "helpdesk.testemail", new ArrayList<>() );

    List<MailProfile> profiles = null;
    // OAuth fields are offered only when XOAUTH2 is enabled and at least one profile exists;
    // otherwise profiles stays null or empty and generateConditionActions skips all OAuth rules.
    if( MailProfile.XOAUTH2 )
    {
      profiles = MailProfile.getAvailableProfiles();
      if( profiles.size() > 0 )
      {
        // for onClientChange: Positive value comparison
        maileingang.add( propWith( "Hidden", null, "profileScope", "", null ) );
        maileingang.add( propWith( "Hidden", null, "profileProvider", "", null ) );
        ArrayList<LocalizedKey> options = new ArrayList<>();
        // first element is custom server
        options.add( new LocalizedKey( "", translator.translate( "customMailServer" ) ) );
        for( MailProfile profile : profiles )
        {
          options.add( new LocalizedKey( profile.getName(), profile.getDisplayName() ) );
        }
        maileingang.add( new SelectConfigProperty( 0, PROVIDER, "SimpleText", translator.translate( "provider" ), "",
                                                   null, options ) );

        String currentServerPort = ProxyHttpServletRequest.getHttpServerPort( SessionStore.getHttpServletRequest() )
                                                          .toString();
        String publicServerPort = OauthAccessTokenManager.getRedirectUrl();
        int idx = publicServerPort.indexOf( "://" ) + 3;
        idx = publicServerPort.indexOf( '/', idx );
        if( idx > 0 )
        {
          publicServerPort = publicServerPort.substring( 0, idx);
        }

        // In both branches a property keyed ERR_BAD_PUBLIC_URL exists: a visible danger label
        // showing the public URL on a mismatch, otherwise an empty hidden field, so the visibility
        // rule in generateConditionActions always has a target.
        if( !currentServerPort.equalsIgnoreCase( publicServerPort ) )
        {
          maileingang.add( new StyledLabelConfigProperty( Set.of( StyledLabelConfigProperty.Style.danger ), 104, //
                                                          ERR_BAD_PUBLIC_URL, "", //
                                                          translator.translate( ERR_BAD_PUBLIC_URL, publicServerPort ) ) );
        }
        else
        {
          // for onClientChange: Positive value comparison
          maileingang.add( propWith( "Hidden", null, ERR_BAD_PUBLIC_URL, "", null ) );
        }

        // Tells the token property which dialog fields supply the OAuth provider and scope; those
        // hidden fields are filled per selected profile by setValue actions in
        // generateConditionActions.
        Map<String, String> additionalOAuthParameter = new HashMap<>();
        additionalOAuthParameter.put( "provider", PROFILE_PROVIDER );
        additionalOAuthParameter.put( "scope", PROFILE_SCOPE );

        maileingang.add( new OAuthConnectionTokenConfigProperty( 105, "refreshToken", "", additionalOAuthParameter ) );
      }
    }
    // profiles is null when XOAUTH2 is off; generateConditionActions accepts null as well as an
    // empty list.
    ArrayList<ConfigConditionAction> conditions = generateConditionActions( advanced, profiles );
    ConfigRowAction rowAction = new ConfigRowAction( action, null, category, prop, properties, conditions );

    // Hidden id field, so an edited row keeps its id and toEmailAccount can match it against the
    // stored account.
    maileingang.add( propWith( "Hidden", null, ID, "", null ) );
    // Register server may used to adjust default values. Default values can only saved as a string.
    maileingang.add( propWith( "Hidden", null, "ssl", "false", null ) );
    // Later changes to ssl may be overwritten, but this option should not be used regularly.

    accountInfo.add( propWith( "SimpleText", translator.translate( "Name" ), FROM_NAME, "", null ) );
    accountInfo.add( propWith( "SimpleText", translator.translate( "SenderEmailAdresse" ), FROM, "", null ) );
    accountInfo.add(
                     propWith( "SimpleText", translator.translate( "AccountEmailAdresse" ), ACCOUNT_EMAIL, "", null ) );
    // New accounts default to the configured SMTP host as the mail host.
    maileingang.add( propWith( "SimpleText", translator.translate( "MailHost" ), HOST,
                               settings.getValue( ConfigKey.MAIL_SMTPHOST ), null ) );
    anmeldeInfo.add( propWith( "SimpleText", translator.translate( "User" ), ACCOUNT, "",
                               translator.translate( "User.placeholder" ) ) );
    anmeldeInfo.add( propWith( "Password", translator.translate( "Passwort" ), PASSWORD, "", null ) );
    // Preventing plain authentication defaults to true and preventing NTLM to false for new
    // accounts.
    anmeldeInfo.add( new BooleanConfigProperty( 0, PREVENT_PLAIN_AUTH, "Boolean",
                                                translator.translate( "PlainAuthentiction" ), null, null,
                                                String.valueOf( true ) ) );
    anmeldeInfo.add( new BooleanConfigProperty( 0, PREVENT_NTLM_AUTH, "Boolean",
                                                translator.translate( "NtlmAuthentiction" ), null, null,
                                                String.valueOf( false ) ) );
    // The four options use the same string as key and label, exactly the values understood by
    // portFieldForProtocol and setEmailAccountProtocolAndSsl.
    SelectConfigProperty protocols = new SelectConfigProperty( 123, PROTOCOL, "SimpleText",
                                                               translator.translate( "Protokoll" ), "", "",
                                                               new ArrayList<LocalizedKey>()
                                                               {
                                                                 {
                                                                   add( new LocalizedKey( EmailProtocol.IMAP.name(),
                                                                                          EmailProtocol.IMAP.name() ) );
                                                                   add( new LocalizedKey(
                                                                                          EmailProtocol.IMAP.name()
                                                                                                        + SSL_SUFFIX,
                                                                                          EmailProtocol.IMAP.name()
                                                                                                        + SSL_SUFFIX ) );
                                                                   add( new LocalizedKey( EmailProtocol.POP3.name(),
                                                                                          EmailProtocol.POP3.name() ) );
                                                                   add( new LocalizedKey(
                                                                                          EmailProtocol.POP3.name()
                                                                                                        + SSL_SUFFIX,
                                                                                          EmailProtocol.POP3.name()
                                                                                                        + SSL_SUFFIX ) );
                                                                 }
                                                               } );

    maileingang.add( protocols );

    // One port field per protocol, prefilled from settings, with the standard ports 143, 993, 110
    // and 995 as placeholders; only the field for the selected protocol is made visible.
    maileingang.add( propWith( "FixNumber", translator.translate( "Port" ), "portIMAP", settings.getValue( "PortIMAP" ),
                               "143" ) );
    maileingang.add( propWith( "FixNumber", translator.translate( "Port" ), "portIMAPSSL",
                               settings.getValue( "PortIMAPSSL" ), "993" ) );
    maileingang.add( propWith( "FixNumber", translator.translate( "Port" ), "portPOP3", settings.getValue( "PortPOP3" ),
                               "110" ) );
    maileingang.add( propWith( "FixNumber", translator.translate( "Port" ), "portPOP3SSL",
                               settings.getValue( "PortPOP3SSL" ), "995" ) );

    ticketerstellung.add( new BooleanConfigProperty( 0, ONLY_EXISTING_TICKETS, "Boolean",
                                                     translator.translate( "onlyExistingTickets" ), null, null,
                                                     String.valueOf( false ) ) );
    // This is for autotests, if client needs to know. So Can be hidden,
    // since keys for a new account are the same as for an existing account  
    ticketerstellung.add( new ConfigProperty( ticketerstellung.size() * 100, "onlyExistingTickets.labelkey", //
                                              "KeyLabel", "", translator.translate( "onlyExistingTickets.label" ), //
                                              null, null ) );
    ticketerstellung.add( new ConfigProperty( ticketerstellung.size() * 100, "onlyExistingTickets.labelkeysimple", //
                                              "KeyLabel", "", translator.translate( "onlyExistingTickets.labelsimple" ), //
                                              null, null ) );
    List<LocalizedKey> resourceList = LocalizedKeyListFactory.getResources();
    // A blank option is put first so that "no resource" can be chosen; toEmailAccount maps the
    // empty value to resID 0.
    resourceList.add( 0, new LocalizedKey( "", "" ) );
    SelectConfigProperty resources = new SelectConfigProperty( 123, "resID", "FixNumber",
                                                               translator.translate( "EmailsGehenAn" ), "", "",
                                                               resourceList );
    ticketerstellung.add( resources );
    // START CATEGORY MULTILANGUAGE
    // convert category IDs that exist in the setting into Strings to keep the stored id instead of overwriting it with the current id
    ServerValuesConnector svc = ServerPluginManager.getInstance().getSingleInstance( ServerValuesConnector.class );
    // Category options must also contain every path an account currently uses, otherwise the
    // select could not show it. Edited rows supply the paths directly; without edits, stored
    // category ids are resolved to paths.
    List<LocalizedKey> options = LocalizedKeyListFactory.getCategories( svc );
    HashMap<String, String>[] changedValue = settings.getChangedValue( HDConfigKeys.MAIL_ACCOUNTS, HashMap[].class );
    if( changedValue != null )
    {
      // Any category path from an edited row that is not already an option key is added with the
      // path as both key and label.
      Arrays.asList( changedValue ).stream()
            .map( map -> map.get( "category" ) )
            .filter( categoryName -> !options.stream()
                                             .map( option -> option.getKey() )
                                             .anyMatch( catpath -> catpath.equals( categoryName ) ) )
            .map( categoryName -> new LocalizedKey( categoryName, categoryName ) )
            .forEach( option -> options.add( option ) );
    }
    else
    {
      String valueStr = settings.getValue( HDConfigKeys.MAIL_ACCOUNTS );
      EmailAccountList emailAccountList = new Json().fromJson( valueStr, EmailAccountList.class, new HashMap<>() );
      for( EmailAccount ea : emailAccountList )
      {
        Integer id = ea.getCategoryId();
        // A null category id, or an id without a CategoryVO, adds no option.
        CategoryVO cat = id != null ? CategoryManager.getInstance().get( id.intValue() ) : null;
        if( cat != null && !options.stream()
                                   .map( option -> option.getKey() )
                                   .anyMatch( catpath -> catpath.equals( cat.getPath() ) ) )
        {
          LocalizedKey categoryOption = new LocalizedKey( cat.getPath(), cat.getPath() );
          options.add( categoryOption );
        }
      }
      // Options are sorted by key only in this branch; in the edited branch added paths stay at
      // the end.
      options.sort( ( first, second ) -> {
        return first.getKey().compareTo( second.getKey() );
      } );
    }
    SelectConfigProperty categories = new SelectConfigProperty( 123, "category", "SimpleText",
                                                                translator.translate( "Kategorie" ), "", "", options );
    // END CATEGORY MULTILANGUAGE
    ticketerstellung.add( categories );
    List<LocalizedKey> priorityList = LocalizedKeyListFactory.getPriorities( connectionFactory );
    // A blank first option lets an account have no priority; toEmailAccount stores that as 0.
    priorityList.add( 0, new LocalizedKey( "", "" ) );
    SelectConfigProperty priorities = new SelectConfigProperty( 123, "priority", "FixNumber",
                                                                translator.translate( "Priorität" ), "", "",
                                                                priorityList );
    ticketerstellung.add( priorities );
    ticketerstellung.add( new BooleanConfigProperty( 0, "newUser", "Boolean", translator.translate( "NeueNutzer" ),
                                                     null, null, String.valueOf( true ) ) );
    ticketerstellung.add( new BooleanConfigProperty( 0, "createDomain", "Boolean",
                                                     translator.translate( "DomäneNutzen" ), null, null,
                                                     String.valueOf( true ) ) );
    // The default value is the JSON of the "none" option with an empty key, the same form
    // convertAccountsToHashMaps sends and toEmailAccount ignores.
    ticketerstellung.add( new ConfigProperty( 0, FALLBACK_OWNER, "SelectFiltered",
                                              translator.translate( "FallbackOwner" ),
                                              new Json().toJson(
                                                                 new LocalizedKey( "",
                                                                                   translator.translate( "fallbackOwner.none" ) ) ),
                                              null, null ) );
    ticketerstellung.add( new BooleanConfigProperty( 0, "bundles", "Boolean", translator.translate( "NonBundle" ), null,
                                                     null, String.valueOf( false ) ) );
    // The first entry is the translated "no template" label, followed by all template names; null
    // or empty names, including an empty label, are filtered out before the options are built.
    String[] files = AutoMail.availableTemplateNames();
    String[] withEmpty = new String[files.length + 1];
    withEmpty[0] = getAccountTemplate( "", translator );
    System.arraycopy( files, 0, withEmpty, 1, files.length );
    List<LocalizedKey> templateValues = Arrays.asList( withEmpty )
                                              .stream()
                                              .filter( name -> name != null && name.length() > 0 )
                                              .map( name -> new LocalizedKey( name, name ) )
                                              .collect( Collectors.toList() );

    SelectConfigProperty templates = new SelectConfigProperty( 123, //
                                                               "template", //
                                                               "SimpleText", //
                                                               translator.translate( "Template" ), //
                                                               "", //
                                                               translator.translate( "Template.tooltip" ), //
                                                               templateValues );

    ticketerstellung.add( templates );
    return rowAction;
  }

  /**
   *
   * @param advanced true for all email account properties false for easy email configuration
   * @param profiles only available profiles if MailProfile.XOAUTH2 is requested
   * @return list with conditions actions for client side
   */
  private static ArrayList<ConfigConditionAction> generateConditionActions( boolean advanced,
                                                                            @Nullable List<MailProfile> profiles )
  {
    // Collects the client-side rules: enable, visibility and setValue actions keyed to dialog
    // property keys. The order matters only where several actions target the same field, which the
    // client resolves.
    ArrayList<ConfigConditionAction> conditions = new ArrayList<>();

    ConditionGenerator g = new ConditionGenerator();
    // newUser true enables createDomain; a second, stricter enable rule for the same field follows
    // further down.
    ConfigCondition c = g.createCondition().property( "newUser" ).equals().value( true );
    ConfigConditionAction cca = new ConfigConditionAction( ConfigConditionAction.Action.Enable, "createDomain", c );
    conditions.add( cca );

    ConfigCondition imapSsl = g.createCondition().property( "protocol" ).equals().value( EmailProtocol.IMAP.name() //
                                                                                        + SSL_SUFFIX );
    ConfigCondition pop3Ssl = g.createCondition().property( "protocol" ).equals().value( EmailProtocol.POP3.name() //
                                                                                        + SSL_SUFFIX );
    ConfigCondition imap = g.createCondition().property( "protocol" ).equals().value( EmailProtocol.IMAP.name() );
    ConfigCondition pop3 = g.createCondition().property( "protocol" ).equals().value( EmailProtocol.POP3.name() );

    // Starts as the visibility condition for the two prevent-auth checkboxes: null means no rule
    // in advanced mode, alwaysFalse hides them in simple mode; it is replaced below when OAuth
    // profiles exist.
    ConfigCondition flags = advanced ? null : g.alwaysFalse();

    // The hidden ssl field is kept in step with the protocol select: true for either SSL option,
    // false for every other value.
    ConfigCondition sslCondition = g.createCondition().or( new ConfigCondition[]{imapSsl, pop3Ssl} );
    ConfigConditionAction ccSsl = new ConfigConditionAction( ConfigConditionAction.Action.SetValue, //
                                                             "ssl", sslCondition, //
                                                             "true" );
    ConfigConditionAction ccSslFalse = new ConfigConditionAction( ConfigConditionAction.Action.SetValue, //
                                                                  "ssl", //
                                                                  g.createCondition().not( sslCondition ), //
                                                                  "false" );
    conditions.add( ccSsl );
    conditions.add( ccSslFalse );

    if( MailProfile.XOAUTH2 && profiles != null && profiles.size() > 0 )
    {
      // show default fields if there is no profile selected
      ConfigCondition custom = g.createCondition().property( PROVIDER ).equals().value( "" );
      conditions.add( g.visibleActionFor( custom, HOST ) );
      conditions.add( g.visibleActionFor( custom, PASSWORD ) );
      conditions.add( g.visibleActionFor( custom, PROTOCOL ) );

      flags = custom;
      // Each port condition is narrowed by custom, so no port field is visible while an OAuth
      // profile is selected.
      imapSsl = g.createCondition().and( new ConfigCondition[]{custom, imapSsl} );
      pop3Ssl = g.createCondition().and( new ConfigCondition[]{custom, pop3Ssl} );
      imap = g.createCondition().and( new ConfigCondition[]{custom, imap} );
      pop3 = g.createCondition().and( new ConfigCondition[]{custom, pop3} );

      // Any non-empty provider means an OAuth profile; it shows the token field and the public URL
      // warning.
      ConfigCondition oauth = g.createCondition().not( custom );
      // show refresh token field if a profile is selected
      conditions.add( g.visibleActionFor( oauth, REFRESH_TOKEN ) );
      conditions.add( g.visibleActionFor( oauth, ERR_BAD_PUBLIC_URL ) );

      // add actions to fill hidden scopes when any profile is selected
      for( MailProfile profile : profiles )
      {
        ConfigCondition cond = g.createCondition().property( PROVIDER ).equals().value( profile.getName() );
        // Selecting a profile writes its IMAP scopes and OAuth provider into the hidden fields
        // that the token property reads.
        conditions.add( g.setValueActionFor( cond, PROFILE_SCOPE, profile.getImapScopes() ) );
        conditions.add( g.setValueActionFor( cond, PROFILE_PROVIDER, profile.getOauthProvider() ) );
      }

      // initial value for the scopes field
      conditions.add( g.setValueActionFor( custom, PROFILE_SCOPE, "" ) );
      conditions.add( g.setValueActionFor( custom, PROFILE_PROVIDER, "" ) );
    }

    // show port field for selected protocol, always show the default ports
    conditions.add( g.visibleActionFor( imap, "portIMAP" ) );
    conditions.add( g.visibleActionFor( imapSsl, "portIMAPSSL" ) );
    conditions.add( g.visibleActionFor( pop3, "portPOP3" ) );
    conditions.add( g.visibleActionFor( pop3Ssl, "portPOP3SSL" ) );

    // because we do not set any visible flags for change the visibility of the fields
    ConfigCondition noNewUsers = g.createCondition().property( "newUser" ).equals().value( false );
    ConfigCondition allowsNewUsers = g.createCondition().property( "newUser" ).equals().value( true );
    ConfigCondition allowsNewTickets = g.createCondition().property( ONLY_EXISTING_TICKETS ).equals().value( false );
    ConfigCondition noNewTickets = g.createCondition().property( ONLY_EXISTING_TICKETS ).equals().value( true );
    // The fallback owner can only be edited when no new users are created and tickets may still be
    // created from mail.
    ConfigCondition showFallbackOwner = g.createCondition().and( new ConfigCondition[]{noNewUsers, allowsNewTickets} );
    conditions.add( g.enableActionFor( showFallbackOwner, FALLBACK_OWNER ) );

    // When only existing tickets may receive mail, every ticket creation setting is disabled.
    conditions.add( g.enableActionFor( allowsNewTickets, "resID" ) );
    conditions.add( g.enableActionFor( allowsNewTickets, "category" ) );
    conditions.add( g.enableActionFor( allowsNewTickets, "priority" ) );
    conditions.add( g.enableActionFor( allowsNewTickets, "newUser" ) );
    // createDomain needs both new tickets and new users to be allowed.
    conditions.add( g.enableActionFor( g.createCondition().and( new ConfigCondition[]{allowsNewTickets, //
                                                                                      allowsNewUsers} ), "createDomain" ) );
    conditions.add( g.enableActionFor( allowsNewTickets, "bundles" ) );
    conditions.add( g.enableActionFor( allowsNewTickets, "template" ) );

    // Simple mode hides the advanced options and shows only the short label when
    // onlyExistingTickets is true; advanced mode shows the long label instead.
    if( !advanced )
    {
      // Hide all settings that should not be used regular
      conditions.add( g.visibleActionFor( g.alwaysFalse(), "onlyExistingTickets.labelkey" ) );
      conditions.add( g.visibleActionFor( noNewTickets, "onlyExistingTickets.labelkeysimple" ) );

      conditions.add( g.visibleActionFor( g.alwaysFalse(), ONLY_EXISTING_TICKETS ) );
      conditions.add( g.visibleActionFor( g.alwaysFalse(), FALLBACK_OWNER ) );
      conditions.add( g.visibleActionFor( g.alwaysFalse(), "newUser" ) );
      conditions.add( g.visibleActionFor( g.alwaysFalse(), "createDomain" ) );
      conditions.add( g.visibleActionFor( g.alwaysFalse(), "template" ) );
      conditions.add( g.visibleActionFor( g.alwaysFalse(), "bundles" ) );
    }
    else
    {
      conditions.add( g.visibleActionFor( noNewTickets, "onlyExistingTickets.labelkey" ) );
      conditions.add( g.visibleActionFor( g.alwaysFalse(), "onlyExistingTickets.labelkeysimple" ) );
    }

    // Skipped in advanced mode without OAuth profiles, leaving the prevent-auth checkboxes without
    // a visibility rule.
    if( flags != null )
    {
      conditions.add( g.visibleActionFor( flags, PREVENT_PLAIN_AUTH ) );
      conditions.add( g.visibleActionFor( flags, PREVENT_NTLM_AUTH ) );
    }

    return conditions;
  }

  /**
   * Shorthand for a property with sort id 0 and null for the sixth constructor argument; the last
   * argument is a placeholder for text fields or data for other types, such as the hidden fields'
   * extra value.
   */
  private static ConfigProperty propWith( String type, String label, String key, String value,
                                          String placeholderOrData )
  {
    return new ConfigProperty( 0, key, type, label, value, null, placeholderOrData );
  }

  /**
   * Tries to establish connection to the given Emailaccountvalues A connection failure will return the resulting
   * exception
   *
   * @param account to check
   * @return errormessage
   */
  static String checkEmailAccountConnection( @Nonnull EmailAccount account )
  {
    // Returns "" when a folder could be opened, otherwise the exception message, or its toString
    // when the message is null. The result is stored as the row's errorMessage by
    // getObjectListValue.
    MailConnectionCreator.SessionStoreStatus status = new MailConnectionCreator.SessionStoreStatus();
    try
    {
      // The status object receives the store opened during the attempt, so the finally block can
      // close it even when opening the folder failed.
      Folder folder = MailConnectionCreator.getConnectedFolder( account, status, 5000, 5000 );
      if( folder != null )
      {
        folder.close();
      }
    }
    catch( Exception e )
    {
      String message = e.getMessage();
      return message == null ? e.toString() : message;
    }
    finally
    {
      // we should check for all MailOperations if the status is correct and
      // close the opened connection if necessary
      try
      {
        // Runs on success and failure alike; an error while closing is only logged and does not
        // replace the result.
        if( status.getStore() != null && status.getStore().isConnected() )
        {
          status.getStore().close();
        }
      }
      catch( Throwable mex )
      {
        HDLogger.error( mex );
      }
    }
    return "";
  }
}
