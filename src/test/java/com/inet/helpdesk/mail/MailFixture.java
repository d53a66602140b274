/*
 * The constructor creates a database and writes the rows for actions, priority, ITIL and class
 * that the ticket manager reads, then reloads the field managers. It then registers the ticket
 * model, the managers, the extensions and the mail templates, starts GreenMail and makes a
 * configuration current that uses its SMTP and IMAP ports. Every registration goes through
 * register or adds its own step to cleanup, and close runs these steps last to first before it
 * stops the server, closes the database and deletes the data directory. While the fixture is open,
 * tests may change config directly, or the accounts through setAccounts.
 */
package com.inet.helpdesk.mail;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.inet.config.ConfigKey;
import com.inet.config.Configuration;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.TestDatabase;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.TranslationTextConnector;
import com.inet.helpdesk.core.mail.AutoMailerFactory;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.ticketmanager.TicketManagerFactory;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.DefaultValuesManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.data.TranslationTextConnectorImpl;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.ExternalImageAttachmentAdder;
import com.inet.helpdesk.plugins.attachments.server.extensions.AddAttachmentsTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.TicketManagerFactoryImpl;
import com.inet.helpdesk.ticketmanager.extensions.CloseTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.extensions.CreateTicketFromMailExtension;
import com.inet.helpdesk.ticketmanager.extensions.ReactivateTicketActionExtensionFactory;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * A database with the actions of the mail jobs, the ticket manager and the mail parts joined as the plug-in joins
 * them, a mail server (SMTP, IMAP, POP3 on loopback) with the support account "support" and a configuration that
 * sends over it and reads it. Closing it unregisters everything, stops the server and drops the database.
 */
final class MailFixture implements AutoCloseable
{
    /** The ids of the test users; the user manager is shared by all tests. */
    private static final AtomicInteger USER_IDS = new AtomicInteger( 8000 );

    /** The address of the support account. */
    static final String                SUPPORT  = "support@example.test";

    /**
     * The test database; its factory also backs the registered translation connector.
     */
    final TestDatabase                 db;

    /**
     * Started with dynamic ports, so the actual ports are read from it.
     */
    final GreenMail                    mail;

    /**
     * The SUPPORT mailbox; deliver puts mails here for tests that read them over IMAP.
     */
    final GreenMailUser                supportBox;

    /**
     * Made current at the end of the constructor; tests change its keys directly while it stays
     * current.
     */
    final Configuration                config;

    /**
     * Temporary folder used as APPDATA_LOCATION; close deletes it with everything in it.
     */
    final Path                         dataDir;

    /**
     * The IMAP account stored by the constructor. The configuration keeps only its text form, so a
     * test that changes this object must call setAccounts again.
     */
    final EmailAccount                 account  = new EmailAccount();

    /**
     * Undo steps in the order they were registered; close runs them in reverse.
     */
    private final List<Runnable>       cleanup  = new ArrayList<>();

    MailFixture( String dbName ) throws Exception
    {
        db = TestDatabase.create( dbName );
        // Actions 4, 5, 2, -2, -9 and -11 with their follow statuses; REPLACE overwrites any rows
        // with these ids already in the database. NO_AUTO_VALUE_ON_ZERO is set before the rows
        // with id 0, so MySQL stores 0 as given instead of the next auto-increment value.
        TestDatabase.execute( "REPLACE INTO " + dbName + ".tblAktionen ( AktID, AktBezeichnung, FolgeStatus, Spezial ) VALUES "
            + "( 4, 'New', 0, 4 ), ( 5, 'Dispatch', 100, 4 ), ( 2, 'Close', 300, 4 ), ( -2, 'Reactivate', 100, 4 ), ( -9, 'Mail answer', 100, 4 ), "
            + "( -11, 'Mail bounced', -1, 4 )", "INSERT INTO " + dbName + ".tblPrioritaeten ( PriID, PriBezeichnung ) VALUES ( 1, 'Normal' )",
                               "SET SESSION sql_mode = 'NO_AUTO_VALUE_ON_ZERO'",
                               "INSERT INTO " + dbName + ".tblItil ( ItiID, ItilBezeichnung, masterTyp ) VALUES ( 0, 'None', 0 )",
                               "INSERT INTO " + dbName + ".tblKlasse ( KlaID, KlassenName ) VALUES ( 0, 'None' )",
                               "UPDATE " + dbName + ".tblOptionen SET PriID = 1, PrioSelection = 0" );
        // The managers cache their tables, so they reload after the inserts to see the new rows.
        ActionManager.getInstance().reloadFromDatabase();
        PriorityManager.getInstance().reloadFromDatabase();
        CategoryManager.getInstance().reloadFromDatabase();
        LocationManager.getInstance().reloadFromDatabase();
        com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager.getInstance().reloadFromDatabase();
        com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager.getInstance().reloadFromDatabase();

        ServerPluginManager spm = ServerPluginManager.getInstance();
        // The ticket and step attributes and fields are registered one by one so that each gets
        // its own unregister step.
        Tickets.getAttributesForRegistration().forEach( att -> register( TicketAttribute.class, att ) );
        Tickets.getFieldsForRegistration().forEach( field -> register( TicketField.class, field ) );
        ReaStepVO.getAttributesForRegistration().forEach( att -> register( ReaStepAttribute.class, att ) );
        ReaStepVO.getFieldsForRegistration().forEach( field -> register( ReaStepField.class, field ) );
        register( UserField.class, HDUsersAndGroups.FIELD_USER_ID );
        register( TranslationTextConnector.class, new TranslationTextConnectorImpl( db.getFactory() ) );
        DefaultValueManagerImpl defaults = new DefaultValueManagerImpl();
        register( DefaultValuesManager.class, defaults );
        defaults.init( null );
        register( MandatoryFieldsManager.class, new MandatoryFieldsManagerImpl() );
        MandatoryFieldsManagerImpl.settingsCouldHaveChanged();
        register( TicketActionExtensionFactory.class, new ReactivateTicketActionExtensionFactory() );
        register( TicketActionExtensionFactory.class, new CloseTicketActionExtensionFactory() );
        register( TicketManagerFactory.class, new TicketManagerFactoryImpl() );
        // the mail parts as the plug-in registers them, and the attachments plug-in
        CreateTicketFromMailExtension fromMail = new CreateTicketFromMailExtension();
        register( CreateTicketExtensionFactory.class, fromMail );
        register( TicketActionExtensionFactory.class, fromMail );
        register( AutoMailerFactory.class, new com.inet.helpdesk.mail.AutoMailerFactoryImpl() );
        AttachmentService attachments = new AttachmentService();
        ExternalImageAttachmentAdder adder = new ExternalImageAttachmentAdder( attachments );
        register( AttachmentService.class, attachments );
        register( TicketActionExtensionFactory.class, new AddAttachmentsTicketActionExtensionFactory( adder ) );
        // The templates are registered outside register, so every template registered at this
        // point gets its own unregister step.
        DefaultMailTemplates.registerDefaultMailTemplates( spm );
        for( MailTemplate template : spm.get( MailTemplate.class ) )
        {
            cleanup.add( () -> spm.unregister( MailTemplate.class, template ) );
        }

        // Dynamic ports let GreenMail choose free ports instead of the fixed test ports.
        mail = new GreenMail( new com.icegreen.greenmail.util.ServerSetup[] { ServerSetupTest.SMTP.dynamicPort(), ServerSetupTest.IMAP.dynamicPort(),
                                                                               ServerSetupTest.POP3.dynamicPort() } );
        mail.start();
        // Login and password match those set on account below.
        supportBox = mail.setUser( SUPPORT, "support", "secret" );

        dataDir = Files.createTempDirectory( "hd_mail" );
        config = new Configuration( null );
        config.put( ConfigKey.MAIL_SMTPHOST, "127.0.0.1" );
        // Read from the started server because the port is chosen dynamically.
        config.put( ConfigKey.MAIL_SMTPPORT, String.valueOf( mail.getSmtp().getPort() ) );
        config.put( ConfigKey.MAIL_SENDER, SUPPORT );
        config.put( HDConfigKeys.APPDATA_LOCATION, dataDir.toString() );
        account.setId( "support" );
        account.setAccount( "support" );
        account.setPasswordDecoded( "secret" );
        account.setHost( "127.0.0.1" );
        // The account reads the support mailbox over this server's IMAP port.
        account.setPort( String.valueOf( mail.getImap().getPort() ) );
        account.setFrom( SUPPORT );
        account.setTemplate( DefaultMailTemplates.NEW_TICKET );
        setAccounts( account );
        // Made current only after every key and the account list are set.
        ConfigurationManager.getInstance().setCurrent( config );
    }

    /**
     * Registers the extension and queues its unregistration for close.
     */
    private <T> void register( Class<T> type, T extension )
    {
        ServerPluginManager.getInstance().register( type, extension );
        cleanup.add( () -> ServerPluginManager.getInstance().unregister( type, extension ) );
    }

    /**
     * @param accounts the mail accounts to read
     */
    void setAccounts( EmailAccount... accounts )
    {
        // Starts from an empty list parsed from "[]", adds the accounts and stores the list's
        // string form, which replaces any earlier list.
        EmailAccountList list = EmailAccountList.valueOf( "[]" );
        Collections.addAll( list, accounts );
        config.put( HDConfigKeys.MAIL_ACCOUNTS, list.toString() );
    }

    /**
     * @param name the display name
     * @param email the mail address
     * @return a new active standard account
     */
    static UserAccount createUser( String name, String email )
    {
        MutableUserData data = new MutableUserData();
        // Ids start at 8001 and keep rising across all fixtures in the JVM, because the shared
        // user manager keeps the accounts of earlier tests.
        data.put( HDUsersAndGroups.FIELD_USER_ID, Integer.valueOf( USER_IDS.incrementAndGet() ) );
        data.put( UsersAndGroups.FIELD_LASTNAME, name );
        data.put( UsersAndGroups.FIELD_EMAIL, email );
        data.put( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS, Collections.emptySet() );
        return UserManager.getInstance().createUserAccount( UserAccountType.Standard, data );
    }

    /**
     * Puts a mail into the inbox of the support account.
     *
     * @param from the sender
     * @param subject the subject
     * @param content the content: a String for a plain text, a multipart for more
     * @param type the content type of a String content
     * @return the mail
     */
    MimeMessage deliver( String from, String subject, Object content, String type ) throws Exception
    {
        // Empty session properties are enough because the message goes straight into the mailbox
        // and is not sent over SMTP.
        MimeMessage msg = new MimeMessage( Session.getInstance( new Properties() ) );
        msg.setFrom( from );
        msg.setRecipients( javax.mail.Message.RecipientType.TO, SUPPORT );
        msg.setSubject( subject, "UTF-8" );
        if( content instanceof javax.mail.Multipart )
        {
            msg.setContent( (javax.mail.Multipart)content );
        }
        else
        {
            msg.setContent( content, type );
        }
        // saveChanges updates headers such as Message-ID and the content type before delivery.
        msg.saveChanges();
        supportBox.deliver( msg );
        return msg;
    }

    /**
     * @param address an address
     * @return the mails the server has received for it
     */
    MimeMessage[] mailsTo( String address ) throws Exception
    {
        List<MimeMessage> result = new ArrayList<>();
        for( MimeMessage msg : mail.getReceivedMessages() )
        {
            // Matches a substring of each recipient's string form, so an entry with a display name
            // also matches; the message is added once for each matching recipient.
            for( javax.mail.Address to : msg.getAllRecipients() )
            {
                if( to.toString().contains( address ) )
                {
                    result.add( msg );
                }
            }
        }
        return result.toArray( new MimeMessage[0] );
    }

    /**
     * Waits up to 20 seconds for a condition.
     *
     * @param condition the condition
     * @return whether it became true
     */
    static boolean await( BooleanSupplier condition ) throws InterruptedException
    {
        // The deadline is 20000 ms from now. The condition is checked every 100 ms, and a true
        // result wins even after the deadline has passed.
        long end = System.currentTimeMillis() + 20_000;
        while( !condition.getAsBoolean() )
        {
            if( System.currentTimeMillis() > end )
            {
                return false;
            }
            Thread.sleep( 100 );
        }
        return true;
    }

    @Override
    public void close() throws Exception
    {
        // Reverse order undoes later registrations first.
        for( int i = cleanup.size() - 1; i >= 0; i-- )
        {
            cleanup.get( i ).run();
        }
        mail.stop();
        db.close();
        try( java.util.stream.Stream<Path> files = Files.walk( dataDir ) )
        {
            // Reverse sorting puts children before their parent directories, so each directory is
            // empty when it is deleted.
            files.sorted( java.util.Comparator.reverseOrder() ).forEach( file -> file.toFile().delete() );
        }
    }
}
