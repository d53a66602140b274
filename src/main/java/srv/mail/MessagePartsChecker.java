package srv.mail;

import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.helpdesk.core.utils.MailAttachmentUtilities;
import com.inet.helpdesk.core.utils.PartHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.mail.BodyPart;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;

/**
 * Sorts the parts of a received mail: picks the text of the mail (HTML before plain text among
 * alternatives), cuts a text that is too long and attaches it whole, writes the other parts to
 * attachment files, marks the delivery status of a bounce and looks for the ticket id of a returned
 * mail.
 */
public class MessagePartsChecker
{
	private static final String       HTML  = "text/html";

	private static final String       PLAIN = "text/plain";

	private final MailFileMethods     mailFileMethods;

	private final ResourceBundle      bundle;

	private final Map<?, Boolean>     ignoreMap;

	private final int                 criticalPlainTextSize;

	private final int                 criticalHtmlSize;

	/**
	 * Creates a checker.
	 *
	 * @param mailFileMethods writes the attachment files
	 * @param bundle the texts of the mail reader (key "AttachmentSee")
	 * @param ignoreMap the HTML tags removed from an HTML text, by tag (its string form is the tag
	 *            name): with TRUE only the tags go, with FALSE their content up to the end tag too
	 * @param criticalPlainTextSize the most characters of a plain text kept as the text of the mail
	 * @param criticalHtmlSize the most characters of an HTML text kept as the text of the mail
	 */
	public MessagePartsChecker( MailFileMethods mailFileMethods, ResourceBundle bundle, Map<?, Boolean> ignoreMap, int criticalPlainTextSize, int criticalHtmlSize )
	{
		this.mailFileMethods = mailFileMethods;
		this.bundle = bundle;
		this.ignoreMap = ignoreMap;
		this.criticalPlainTextSize = criticalPlainTextSize;
		this.criticalHtmlSize = criticalHtmlSize;
	}

	/**
	 * Sorts the parts of a mail.
	 *
	 * @param parts the leaf parts, as {@link MailAttachmentUtilities#fetchParts} lists them
	 * @param mailData a one element array that gets the text of the mail, null if it has none
	 * @param attachments the list the attachment files are added to
	 * @param errorFolderAvailable whether the mail can be moved to an error folder on the server
	 *            (IMAP): an attachment that can not be read then marks the result, else (POP3) the
	 *            whole mail is attached as "Message.mim" so that nothing is lost
	 * @param ticketIdString the word that marks a ticket id in a subject
	 * @return the content type of the text, the comments and the possible ticket id found
	 * @throws MessagingException if the text of the mail can not be read
	 * @throws IOException if the text of the mail can not be read or a cut text not be attached
	 */
	public CheckPartsResult checkParts( List<PartHandler> parts, String[] mailData, List<AttachedFile> attachments, boolean errorFolderAvailable, String ticketIdString ) throws MessagingException, IOException
	{
		CheckPartsResult result = new CheckPartsResult();
		List<String> comments = new ArrayList<>();

		// the text: the first text part that is no attachment, HTML before plain text among its
		// alternatives
		PartHandler body = null;
		for( PartHandler part : parts )
		{
			if( isText( part ) )
			{
				body = part;
				break;
			}
		}
		if( body != null && body.getAlternativeParent() != null && !HTML.equals( body.getContentType() ) )
		{
			for( PartHandler part : parts )
			{
				if( part.getAlternativeParent() == body.getAlternativeParent() && HTML.equals( part.getContentType() ) && isText( part ) )
				{
					body = part;
					break;
				}
			}
		}

		StringBuilder text = null;
		boolean bounce = false;
		boolean deliveryStatusFound = false;
		boolean attachWholeMail = false;
		List<String> returnedSubjects = new ArrayList<>();
		if( body != null )
		{
			text = new StringBuilder( readText( body ) );
			result.mailType = body.getContentType();
		}

		for( PartHandler part : parts )
		{
			if( part == body || ( body != null && body.getAlternativeParent() != null && part.getAlternativeParent() == body.getAlternativeParent() ) )
			{
				// the text itself or another form of it
				continue;
			}
			String type = part.getContentType();
			if( body != null && isText( part ) && type.equals( body.getContentType() ) )
			{
				// a further text part of the same type, for example after an inline image
				text.append( HTML.equals( type ) ? "\n" : "\n\n" ).append( readText( part ) );
				continue;
			}
			if( type.equals( "message/rfc822" ) )
			{
				String subject = readReturnedSubject( part );
				if( subject != null )
				{
					returnedSubjects.add( subject );
				}
			}
			else if( type.equals( "text/rfc822-headers" ) )
			{
				String subject = readSubjectHeader( readText( part ) );
				if( subject != null )
				{
					returnedSubjects.add( subject );
				}
			}
			boolean deliveryStatus = type.equals( "message/delivery-status" ) || type.equals( "message/global-delivery-status" );
			deliveryStatusFound |= deliveryStatus;
			AttachedFile file = new AttachedFile( attachmentName( part, deliveryStatus, attachments ), deliveryStatus );
			file.setFile( mailFileMethods.getFile( file.getFileName() ) );
			try
			{
				mailFileMethods.writePartToFile( file.getFile(), part.getPart(), true, null, null );
				attachments.add( file );
			}
			catch( IOException | MessagingException e )
			{
				comments.add( "Error: the attachment " + file.getFileName() + " could not be read: " + e.getMessage() );
				if( errorFolderAvailable )
				{
					result.errorInAttachment = true;
				}
				else
				{
					attachWholeMail = true;
				}
			}
		}

		Part root = parts.isEmpty() ? null : root( parts.get( 0 ).getPart() );
		if( root != null )
		{
			bounce = deliveryStatusFound || root.isMimeType( "multipart/report" ) || root.getHeader( "X-Failed-Recipients" ) != null;
		}

		// the ticket id of a returned mail: from its subject, else from a line of the text
		for( String subject : returnedSubjects )
		{
			if( contains( subject, ticketIdString ) )
			{
				result.possibleId = subject;
				break;
			}
		}
		if( result.possibleId == null && bounce && text != null )
		{
			for( String line : text.toString().split( "\\r?\\n" ) )
			{
				if( contains( line, ticketIdString ) )
				{
					result.possibleId = line.trim();
					break;
				}
			}
		}
		// a bounce without delivery status part (as some mail services send them) about one of our
		// tickets stands in as a permanent addressing failure
		if( bounce && !deliveryStatusFound && result.possibleId != null )
		{
			attachments.add( AttachedFile.GMAIL_RFC_BOUNCE_DUMMY );
		}

		if( attachWholeMail && root != null )
		{
			AttachedFile whole = new AttachedFile( MailAttachmentUtilities.getFileName( "Message", ".mim", attachments ) );
			whole.setFile( mailFileMethods.getFile( whole.getFileName() ) );
			mailFileMethods.writePartToFile( whole.getFile(), root, false, null, null );
			attachments.add( whole );
		}

		if( text != null )
		{
			String content = text.toString();
			boolean html = HTML.equals( result.mailType );
			if( html )
			{
				content = removeIgnoredTags( content );
			}
			int limit = html ? criticalHtmlSize : criticalPlainTextSize;
			if( content.length() > limit )
			{
				AttachedFile whole = new AttachedFile( MailAttachmentUtilities.getFileName( "Message", html ? ".html" : ".txt", attachments ) );
				whole.setFile( mailFileMethods.getFile( whole.getFileName() ) );
				Files.write( whole.getFile().toPath(), content.getBytes( StandardCharsets.UTF_8 ) );
				attachments.add( whole );
				String note = msg( "AttachmentSee" ) + whole.getFileName();
				comments.add( note );
				content = content.substring( 0, limit ) + ( html ? "<p>" + note + "</p>" : "\n\n" + note );
			}
			mailData[0] = content;
		}
		else
		{
			mailData[0] = null;
		}
		result.acknowledge = String.join( "\n", comments );
		return result;
	}

	/**
	 * @return whether the part is a plain or HTML text and no attachment
	 */
	private static boolean isText( PartHandler part )
	{
		return ( PLAIN.equals( part.getContentType() ) || HTML.equals( part.getContentType() ) ) && !part.isAttachment();
	}

	/**
	 * Reads a text part; a charset Java does not know is read as ISO-8859-1.
	 */
	private static String readText( PartHandler part ) throws MessagingException, IOException
	{
		try
		{
			Object content = part.getPart().getContent();
			if( content instanceof String )
			{
				return (String)content;
			}
		}
		catch( UnsupportedEncodingException e )
		{
			// unknown charset: read the bytes below
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try( InputStream in = part.getPart().getInputStream() )
		{
			in.transferTo( bytes );
		}
		String charset = part.getCharset();
		Charset cs = StandardCharsets.ISO_8859_1;
		try
		{
			if( charset != null && Charset.isSupported( MimeUtility.javaCharset( charset ) ) )
			{
				cs = Charset.forName( MimeUtility.javaCharset( charset ) );
			}
		}
		catch( IllegalArgumentException e )
		{
			// an illegal charset name: ISO-8859-1
		}
		return new String( bytes.toByteArray(), cs );
	}

	/**
	 * @return the name of the attachment file of a part, unique among the attachments
	 */
	private static String attachmentName( PartHandler part, boolean deliveryStatus, List<AttachedFile> attachments )
	{
		if( deliveryStatus )
		{
			return MailAttachmentUtilities.getFileName( "DeliveryStatus", ".txt", attachments );
		}
		String name = part.getFileName();
		if( name == null )
		{
			String type = part.getContentType();
			String extension;
			switch( type )
			{
				case "message/rfc822":
					return MailAttachmentUtilities.getFileName( "Message", ".eml", attachments );
				case "text/rfc822-headers":
					return MailAttachmentUtilities.getFileName( "Headers", ".txt", attachments );
				case PLAIN:
					extension = ".txt";
					break;
				case HTML:
					extension = ".html";
					break;
				default:
					String subtype = type.substring( type.indexOf( '/' ) + 1 ).replaceAll( "[^a-z0-9]", "" );
					extension = "." + ( subtype.isEmpty() || subtype.length() > 5 ? "dat" : subtype );
			}
			return MailAttachmentUtilities.getFileName( "Attachment", extension, attachments );
		}
		int dot = name.lastIndexOf( '.' );
		return dot > 0 ? MailAttachmentUtilities.getFileName( name.substring( 0, dot ), name.substring( dot ), attachments )
						: MailAttachmentUtilities.getFileName( name, "", attachments );
	}

	/**
	 * @return the subject of an attached message, null if it has none or can not be read
	 */
	@Nullable
	private static String readReturnedSubject( PartHandler part )
	{
		try( InputStream in = part.getPart().getInputStream() )
		{
			return new MimeMessage( Session.getInstance( System.getProperties() ), in ).getSubject();
		}
		catch( IOException | MessagingException e )
		{
			return null;
		}
	}

	/**
	 * @return the decoded value of the "Subject" header line of a header block, null if none
	 */
	@Nullable
	private static String readSubjectHeader( String headers )
	{
		Matcher matcher = Pattern.compile( "(?im)^Subject:[ \\t]*(.*(?:\\r?\\n[ \\t].*)*)" ).matcher( headers );
		if( !matcher.find() )
		{
			return null;
		}
		String value = matcher.group( 1 ).replaceAll( "\\r?\\n[ \\t]+", " " ).trim();
		try
		{
			return MimeUtility.decodeText( value );
		}
		catch( UnsupportedEncodingException e )
		{
			return value;
		}
	}

	/**
	 * @return the mail a part belongs to
	 */
	private static Part root( Part part )
	{
		while( part instanceof BodyPart )
		{
			Multipart parent = ( (BodyPart)part ).getParent();
			Part container = parent == null ? null : parent.getParent();
			if( container == null )
			{
				break;
			}
			part = container;
		}
		return part;
	}

	/**
	 * Removes the tags of the ignore map from an HTML text.
	 */
	private String removeIgnoredTags( String html )
	{
		for( Map.Entry<?, Boolean> entry : ignoreMap.entrySet() )
		{
			String tag = Pattern.quote( String.valueOf( entry.getKey() ).toLowerCase( Locale.ROOT ) );
			if( Boolean.FALSE.equals( entry.getValue() ) )
			{
				html = Pattern.compile( "<" + tag + "\\b[^>]*>.*?</" + tag + "\\s*>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL ).matcher( html ).replaceAll( "" );
			}
			html = Pattern.compile( "</?" + tag + "\\b[^>]*>", Pattern.CASE_INSENSITIVE ).matcher( html ).replaceAll( "" );
		}
		return html;
	}

	private static boolean contains( @Nullable String text, String word )
	{
		return text != null && word != null && !word.isEmpty() && text.toLowerCase( Locale.ROOT ).contains( word.toLowerCase( Locale.ROOT ) );
	}

	private String msg( String key )
	{
		try
		{
			return bundle.getString( key );
		}
		catch( MissingResourceException e )
		{
			return key + " ";
		}
	}

	/**
	 * What {@link MessagePartsChecker#checkParts} found out about a mail.
	 */
	public static class CheckPartsResult
	{
		private String  mailType = PLAIN;

		private String  acknowledge;

		@Nullable
		private String  possibleId;

		private boolean errorInAttachment;

		/**
		 * @return the content type of the text: "text/html" or "text/plain"
		 */
		public String getMailType()
		{
			return mailType;
		}

		/**
		 * @return the comments on the reading of the parts, one a line; empty if none
		 */
		public String getAcknowledge()
		{
			return acknowledge;
		}

		/**
		 * @return the subject or text line of a returned mail that holds the ticket id word, null if
		 *         none
		 */
		@Nullable
		public String getPossibleId()
		{
			return possibleId;
		}

		/**
		 * @return whether an attachment could not be read and the mail is to be kept in the error
		 *         folder
		 */
		public boolean isErrorInAttachment()
		{
			return errorInAttachment;
		}
	}
}
