package srv.mail;

import com.inet.logging.LogManager;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * The delivery status of a bounce for one recipient: the status code "class.subject.detail" of
 * RFC 3463 and the address the mail could not be delivered to, as a delivery status part
 * (message/delivery-status, RFC 3464) tells them.
 */
public class DeliveryStatusInformation
{
	/** Status class of a temporary failure: the delivery may work later. */
	private static final int TEMPORARY_FAILURE = 4;

	/** Status class of a permanent failure: the delivery will not work. */
	public static final int PERMANENT_FFAILURE = 5;

	/** Status subject, and its detail, of an addressing failure: no such mailbox. */
	public static final int ADDRESSING_STATUS  = 1;

	private final int       statusClass;

	private final int       subject;

	private final int       detail;

	@Nullable
	private String          recipient;

	/**
	 * Creates the information of a status code.
	 * @param statusClass the class: 2 success, 4 temporary, 5 permanent failure
	 * @param subject the subject, for example 1 for addressing
	 * @param detail the detail
	 */
	public DeliveryStatusInformation( int statusClass, int subject, int detail )
	{
		this.statusClass = statusClass;
		this.subject = subject;
		this.detail = detail;
	}

	/**
	 * Reads a delivery status part from a file: the first recipient block with a status or an
	 * action. Without a "Status" field, the action "failed" counts as 5.0.0 and "delayed" as 4.0.0.
	 * A file that can not be read gives no failure.
	 * @param file the file with the content of the delivery status part
	 */
	public DeliveryStatusInformation( File file )
	{
		int[] status = { 0, 0, 0 };
		String rcpt = null;
		try
		{
			List<String> lines = unfold( Files.readAllLines( file.toPath(), StandardCharsets.ISO_8859_1 ) );
			String finalRecipient = null;
			String originalRecipient = null;
			String action = null;
			String statusField = null;
			// the blocks are separated by empty lines; the first one tells of the message, the
			// others each of a recipient
			for( int i = 0; i <= lines.size(); i++ )
			{
				String line = i < lines.size() ? lines.get( i ) : "";
				if( line.trim().isEmpty() )
				{
					if( statusField != null || action != null )
					{
						break;
					}
					finalRecipient = originalRecipient = null;
					continue;
				}
				int colon = line.indexOf( ':' );
				if( colon < 0 )
				{
					continue;
				}
				String name = line.substring( 0, colon ).trim().toLowerCase( Locale.ROOT );
				String value = line.substring( colon + 1 ).trim();
				switch( name )
				{
					case "final-recipient":
						finalRecipient = address( value );
						break;
					case "original-recipient":
						originalRecipient = address( value );
						break;
					case "action":
						action = value.toLowerCase( Locale.ROOT );
						break;
					case "status":
						statusField = value;
						break;
					default:
						break;
				}
			}
			rcpt = finalRecipient != null ? finalRecipient : originalRecipient;
			if( statusField != null )
			{
				String[] codes = statusField.split( "[\\s(]" )[0].split( "\\." );
				for( int i = 0; i < 3 && i < codes.length; i++ )
				{
					status[i] = Integer.parseInt( codes[i].trim() );
				}
			}
			else if( "failed".equals( action ) )
			{
				status[0] = PERMANENT_FFAILURE;
			}
			else if( "delayed".equals( action ) )
			{
				status[0] = TEMPORARY_FAILURE;
			}
		}
		catch( IOException | RuntimeException e )
		{
			LogManager.getLogger( "Mail" ).error( e );
			status = new int[] { 0, 0, 0 };
		}
		this.statusClass = status[0];
		this.subject = status[1];
		this.detail = status[2];
		this.recipient = rcpt;
	}

	/**
	 * Returns the information that mails to an address can not be delivered: a permanent addressing
	 * failure (5.1.1).
	 * @param address the address
	 * @return the information
	 */
	public static DeliveryStatusInformation getInvalidAddressInfo( String address )
	{
		DeliveryStatusInformation info = new DeliveryStatusInformation( PERMANENT_FFAILURE, ADDRESSING_STATUS, ADDRESSING_STATUS );
		info.setRecipient( address );
		return info;
	}

	/**
	 * @return whether the status is a temporary failure (class 4)
	 */
	public boolean isTemporaryFailure()
	{
		return statusClass == TEMPORARY_FAILURE;
	}

	/**
	 * @return whether the status is a permanent failure (class 5)
	 */
	public boolean isPermanentFailure()
	{
		return statusClass == PERMANENT_FFAILURE;
	}

	/**
	 * @return the address the status is about, null if unknown
	 */
	@Nullable
	public String getRecipient()
	{
		return recipient;
	}

	/**
	 * @param recipient the address the status is about
	 */
	public void setRecipient( @Nullable String recipient )
	{
		this.recipient = recipient;
	}

	/**
	 * @return the status code, for example "5.1.1"
	 */
	@Override
	public String toString()
	{
		return statusClass + "." + subject + "." + detail;
	}

	/**
	 * Joins folded field lines (those starting with a blank) to the line before.
	 */
	private static List<String> unfold( List<String> lines )
	{
		List<String> result = new ArrayList<>();
		for( String line : lines )
		{
			if( !result.isEmpty() && !line.isEmpty() && Character.isWhitespace( line.charAt( 0 ) ) && !result.get( result.size() - 1 ).isEmpty() )
			{
				result.set( result.size() - 1, result.get( result.size() - 1 ) + " " + line.trim() );
			}
			else
			{
				result.add( line );
			}
		}
		return result;
	}

	/**
	 * Takes the address out of a recipient field such as "rfc822; user@example.com".
	 */
	private static String address( String value )
	{
		int semi = value.indexOf( ';' );
		String address = ( semi < 0 ? value : value.substring( semi + 1 ) ).trim();
		if( address.startsWith( "<" ) && address.endsWith( ">" ) )
		{
			address = address.substring( 1, address.length() - 1 ).trim();
		}
		return address;
	}
}
