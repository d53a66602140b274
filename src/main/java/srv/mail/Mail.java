package srv.mail;

import com.inet.config.ConfigKey;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.mailtemplates.DefaultMailTemplates;
import com.inet.helpdesk.core.mailtemplates.MailTemplate;
import com.inet.helpdesk.core.mailtemplates.MailTemplateData;
import com.inet.helpdesk.core.mailtemplates.MailTemplatesManager;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.id.GUID;
import com.inet.mail.api.BaseEmail;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Helpers for the mail addresses the server handles.
 */
public class Mail
{
    /** The mail templates of the automatic mail types; the types without a template send nothing. */
    private static final Map<Integer, String> TEMPLATES = Map.of( Integer.valueOf( 6 ), DefaultMailTemplates.NEW_TICKET, Integer.valueOf( 2 ), DefaultMailTemplates.TICKET_AUTHORIZED,
                                                                  Integer.valueOf( 14 ), DefaultMailTemplates.TICKET_AUTHORIZED_RESOURCE, Integer.valueOf( 4 ),
                                                                  DefaultMailTemplates.TICKET_CLOSED, Integer.valueOf( 16 ), DefaultMailTemplates.TICKET_CLOSED_RESOURCE,
                                                                  Integer.valueOf( 15 ), DefaultMailTemplates.TICKETS_LINKED );

    private Mail()
    {
    }

    /**
     * Sends the automatic mail of a type about a ticket: the template of the type (of the default set, in the server
     * language; the shipped one if none is stored) with its %key% placeholders filled from the parameters goes to the
     * owner of the ticket (parameter "aufid"), and to the producer if the template includes him. Nothing is sent for a
     * type without template, without a recipient or without a configured SMTP server.
     *
     * @param parameters the values of the placeholders, among them "aufid", the ticket id
     * @param mailType the type of the mail
     * @param producerEmail the mail address of who caused the mail, may be null
     * @return whether a mail was sent
     * @throws MessagingException if the mail can not be sent
     * @throws IOException if the template can not be read
     */
    public static boolean send( Map<?, ?> parameters, int mailType, @Nullable String producerEmail ) throws MessagingException, IOException
    {
        String name = TEMPLATES.get( Integer.valueOf( mailType ) );
        if( name == null || !BaseEmail.isSmtpConfigured() )
        {
            HDLogger.debug( "No mail of type " + mailType + " is sent" );
            return false;
        }
        Set<String> recipients = new LinkedHashSet<>();
        Object ticketId = parameters.get( "aufid" );
        TicketVO ticket = ticketId == null ? null : TicketManager.getReaderForSystem().getTicket( Integer.parseInt( ticketId.toString() ) );
        GUID ownerID = ticket == null ? null : ticket.getOwnerID();
        UserAccount owner = ownerID == null ? null : UserManager.getInstance().getUserAccount( ownerID );
        if( owner != null )
        {
            for( String address : convertToAddressArray( owner.getValue( UsersAndGroups.FIELD_EMAIL ) ) )
            {
                recipients.add( address );
            }
        }
        MailTemplate template = ServerPluginManager.getInstance().getSingleInstanceByName( MailTemplate.class, name, false );
        if( producerEmail != null && template != null && template.isIncludeProducer() )
        {
            recipients.add( producerEmail );
        }
        if( recipients.isEmpty() )
        {
            return false;
        }
        String lang = Tickets.serverLocale().getLanguage();
        MailTemplateData data = MailTemplatesManager.getTemplate( name, MailTemplatesManager.DEFAULT, lang );
        if( data.getHtmlData() == null && data.getTextData() == null )
        {
            data = DefaultMailTemplates.getDefaultTemplate( name, MailTemplatesManager.DEFAULT, lang );
        }
        if( data == null )
        {
            return false;
        }
        String text = fill( data.getTextData() != null ? data.getTextData() : MailTemplatesManager.convertToPlainText( data.getHtmlData() ), parameters );
        String subject = data.getHtmlData() != null ? MailTemplatesManager.getHtmlSubject( data.getHtmlData() ) : null;
        if( subject == null )
        {
            int lineEnd = text.indexOf( '\n' );
            subject = lineEnd < 0 ? text : text.substring( 0, lineEnd );
            text = lineEnd < 0 ? "" : text.substring( lineEnd + 1 ).strip();
        }
        String mailSubject = fill( subject, parameters ).strip();
        String message = text;
        InternetAddress[] to = new InternetAddress[recipients.size()];
        int i = 0;
        for( String address : recipients )
        {
            to[i++] = new InternetAddress( address );
        }
        new HelpDeskBaseEmail()
        {
            @Override
            public String getMessage()
            {
                return message;
            }

            @Override
            public String getSubject()
            {
                return mailSubject;
            }

            @Override
            public InternetAddress[] getTo()
            {
                return to;
            }
        }.send( new InternetAddress( ConfigKey.MAIL_SENDER.getCurrent() ) );
        return true;
    }

    /**
     * @param text a template text
     * @param parameters the values
     * @return the text with each %key% of a parameter replaced by its value
     */
    private static String fill( String text, Map<?, ?> parameters )
    {
        String result = text;
        for( Map.Entry<?, ?> entry : parameters.entrySet() )
        {
            result = result.replace( "%" + entry.getKey() + "%", String.valueOf( entry.getValue() ) );
        }
        return result;
    }

    /**
     * Splits a list of mail addresses, separated by ';' or ',', into the addresses; an address with a name
     * ("Name &lt;a@b.c&gt;") gives only its address part.
     *
     * @param addresses the list, may be null
     * @return the addresses, empty for null or an empty list
     */
    @Nonnull
    public static String[] convertToAddressArray( @Nullable String addresses )
    {
        List<String> result = new ArrayList<>();
        if( addresses != null )
        {
            for( String part : addresses.split( "[;,]" ) )
            {
                String address = part.trim();
                int open = address.lastIndexOf( '<' );
                int close = address.lastIndexOf( '>' );
                if( open >= 0 && close > open )
                {
                    address = address.substring( open + 1, close ).trim();
                }
                if( !address.isEmpty() )
                {
                    result.add( address );
                }
            }
        }
        return result.toArray( new String[0] );
    }

    /**
     * @param address a mail address
     * @return whether it is one valid address
     */
    public static boolean testEmailAddressString( @Nullable String address )
    {
        if( address == null || address.isBlank() )
        {
            return false;
        }
        try
        {
            new InternetAddress( address, true ).validate();
            return true;
        }
        catch( AddressException e )
        {
            return false;
        }
    }
}
