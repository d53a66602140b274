/*
 * Runs ticket creation and actions through the ticket manager that MailFixture wires up, then
 * reads what the GreenMail server received to check which templates went to which addresses. All
 * tests share one fixture, so received mails pile up across tests; each test therefore uses its
 * own addresses and counts only the mails sent to them. Both helpers act as a privileged user.
 * mailTypeOfEachAction checks AutoMailSender.getMailType on its own, without sending mail.
 */
package com.inet.helpdesk.mail;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;

import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.TicketDataConnector.MailNotification;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.usersandgroups.api.groups.MutableUserGroupData;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccountScope;

import srv.mail.AutoMailSender;
import srv.mail.TicketIdIdentifier;

/**
 * The automatic mails of the actions on tickets, through the ticket manager as the plug-in joins it, over the test
 * mail server.
 */
class AutoMailTest
{
    /**
     * Built once before all tests and closed after the last one: database, mail server and
     * configuration.
     */
    private static MailFixture fixture;

    @BeforeAll
    static void setUp() throws Exception
    {
        fixture = new MailFixture( "hd_test_ml_automail" );
    }

    @AfterAll
    static void tearDown() throws Exception
    {
        fixture.close();
    }

    /**
     * Applies the action with empty step data and empty text inside a privileged scope; args may
     * be null.
     */
    private static void apply( int ticketId, int actionId, ExtensionArguments args )
    {
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            TicketManager.getManipulator().applyAction( ticketId, new MutableReaStepData(), ReaStepTextVO.empty(), ActionManager.getInstance().get( actionId ), args );
        }
    }

    /** Creates a ticket of an owner as a privileged user, who dispatches it at once when it has a resource. */
    private static TicketVO create( String ownerName, String ownerMail, MutableTicketData data )
    {
        // Each call creates a new user as owner, whose address receives the owner's mails.
        data.put( Tickets.FIELD_OWNER_GUID, MailFixture.createUser( ownerName, ownerMail ).getID() );
        try( UserAccountScope scope = UserAccountScope.createPrivileged() )
        {
            return TicketManager.getManipulator().createTicket( ReaStepTextVO.of( "It flickers.", false ), data, null, null );
        }
    }

    @Test
    void creatingAndClosingSendTheFilledTemplatesToTheOwner() throws Exception
    {
        TicketVO ticket = create( "Olga Owner", "olga@example.test", MutableTicketData.ofSingle( Tickets.FIELD_SUBJECT, "Monitor flickers" ) );

        // creating sends the mail of its first step's action
        assertEquals( 1, fixture.mailsTo( "olga@example.test" ).length );
        // The subject is the template text with the ticket id, followed by the ticket reference.
        assertEquals( "Ticket " + ticket.getID() + " received " + srv.mail.Mail.getTicketReference( ticket.getID() ), fixture.mailsTo( "olga@example.test" )[0].getSubject() );

        // Action 2 is Close in the fixture's action table, with follow status 300.
        apply( ticket.getID(), 2, null );

        assertEquals( 2, fixture.mailsTo( "olga@example.test" ).length );
        MimeMessage closed = fixture.mailsTo( "olga@example.test" )[1];
        assertEquals( "Ticket " + ticket.getID() + " closed " + srv.mail.Mail.getTicketReference( ticket.getID() ), closed.getSubject() );
        // TicketIdIdentifier must find the ticket id again in the subject.
        assertEquals( ticket.getID(), TicketIdIdentifier.testForIDs( closed.getSubject() ) );
        assertTrue( GreenMailUtil.getBody( closed ).contains( "Your ticket " + ticket.getID() + " was closed." ), GreenMailUtil.getBody( closed ) );
        // The sender is the SUPPORT address that the fixture sets as MAIL_SENDER.
        assertEquals( MailFixture.SUPPORT, closed.getFrom()[0].toString() );

        // an action whose arguments allow no mails sends none
        ExtensionArguments never = ExtensionArguments.create();
        never.put( ExtensionArguments.EXTARG_AUTO_MAIL, MailNotification.NEVER );
        // -2 is Reactivate; because its arguments say NEVER, no third mail arrives.
        apply( ticket.getID(), -2, never );
        assertEquals( 2, fixture.mailsTo( "olga@example.test" ).length );
    }

    @Test
    void resourceTemplatesGoToTheResource() throws Exception
    {
        MutableUserGroupData resourceData = new MutableUserGroupData();
        // Resource id 7220 with two addresses separated by a semicolon.
        resourceData.put( HDUsersAndGroups.RES_FIELD_ID, Integer.valueOf( 7220 ) );
        resourceData.put( HDUsersAndGroups.RES_FIELD_EMAIL, "desk@example.test;lead@example.test" );
        UserGroupInfo desk = UserGroupManager.getInstance().createGroup( HDUsersAndGroups.RESOURCE, "Desk", null, resourceData, Set.of() );
        // dispatched at once: the authorization of type 14 goes to the resource
        create( "Rita Requester", "rita@example.test", MutableTicketData.ofSingle( Tickets.FIELD_RESOURCE_GUID, desk.getID() ) );
        // Deleting the group at once keeps the resource out of other tests; its mail has already
        // been sent by then.
        UserGroupManager.getInstance().deleteGroup( desk.getID() );

        MimeMessage authorized = fixture.mailsTo( "lead@example.test" )[0];
        assertTrue( authorized.getSubject().contains( "authorized" ) );
        // The one mail lists both of the resource's addresses as recipients.
        assertEquals( "desk@example.test, lead@example.test", InternetAddress.toString( authorized.getAllRecipients() ) );
        // The requester still gets only the mail that the ticket was received.
        assertEquals( 1, fixture.mailsTo( "rita@example.test" ).length );
    }

    @Test
    void subTemplatesOfTheSavedOrderFrameTheMail() throws Exception
    {
        // Set on the shared configuration and reset to empty in finally.
        fixture.config.put( HDConfigKeys.SUBTEMPLATE_ORDER, "header;footer" );
        try
        {
            create( "Hugo Header", "hugo@example.test", new MutableTicketData() );
        }
        finally
        {
            fixture.config.put( HDConfigKeys.SUBTEMPLATE_ORDER, "" );
        }
        String body = (String)fixture.mailsTo( "hugo@example.test" )[0].getContent();
        // The header's greeting must open the body and the footer's regards must close it.
        assertTrue( body.matches( "(?s).*<body>\\s*<p>Hello,</p>\\s*<p>We received your request.*</p>\\s*<p>Kind regards<br>Your support team</p>\\s*</body>.*" ), body );
    }

    @Test
    void aTextMailOfATemplateWithHtmlBeginsWithItsText() throws Exception
    {
        // The text format must turn the HTML template into plain text; putting null in finally
        // removes the setting again.
        fixture.config.put( HDConfigKeys.MAIL_FORMAT, "text" );
        try
        {
            TicketVO ticket = create( "Tina Text", "tina@example.test", new MutableTicketData() );
            MimeMessage mail = fixture.mailsTo( "tina@example.test" )[0];
            assertEquals( "Ticket " + ticket.getID() + " received " + srv.mail.Mail.getTicketReference( ticket.getID() ), mail.getSubject() );
            assertTrue( ( (String)mail.getContent() ).startsWith( "We received your request" ), (String)mail.getContent() );
        }
        finally
        {
            fixture.config.put( HDConfigKeys.MAIL_FORMAT, null );
        }
    }

    @Test
    void mailTypeOfEachAction()
    {
        MailNotification all = MailNotification.ALWAYS;
        // getMailType maps a notification setting, an action id and two flags to a mail type, with
        // 0 for no mail. Under ALWAYS, actions -9 and -2 give 10, 4 gives 6, 6 gives 1, 8 gives 3
        // and -14 gives 0.
        assertEquals( 10, AutoMailSender.getMailType( all, -9, false, false ) );
        assertEquals( 10, AutoMailSender.getMailType( all, -2, false, false ) );
        assertEquals( 6, AutoMailSender.getMailType( all, 4, false, false ) );
        assertEquals( 1, AutoMailSender.getMailType( all, 6, false, false ) );
        assertEquals( 3, AutoMailSender.getMailType( all, 8, false, false ) );
        assertEquals( 0, AutoMailSender.getMailType( all, -14, false, false ) );
        // authorizing: to the resource unless the setting sends it to the user; the other way round without end users
        assertEquals( 14, AutoMailSender.getMailType( all, 5, false, false ) );
        assertEquals( 2, AutoMailSender.getMailType( MailNotification.NO_MAILS_TO_ENDUSER, 5, false, false ) );
        // closing: to the user by the setting's default, only from an open ticket
        assertEquals( 4, AutoMailSender.getMailType( all, 2, true, true ) );
        assertEquals( 16, AutoMailSender.getMailType( MailNotification.NO_MAILS_TO_ENDUSER, 2, true, true ) );
        // Closing with the third argument false gives 0, and action 1 gives 0 as well.
        assertEquals( 0, AutoMailSender.getMailType( all, 2, false, true ) );
        assertEquals( 0, AutoMailSender.getMailType( all, 1, false, false ) );
        // NEVER gives 0 even for action -9, which gives 10 under ALWAYS.
        assertEquals( 0, AutoMailSender.getMailType( MailNotification.NEVER, -9, false, false ) );
    }
}
