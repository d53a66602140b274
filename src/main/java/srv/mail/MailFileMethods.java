package srv.mail;

import com.inet.helpdesk.core.data.TempDirectory;
import com.inet.logging.LogManager;
import com.inet.persistence.PersistenceEntry;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.Nullable;
import javax.mail.MessagingException;
import javax.mail.Part;

/**
 * Writes the parts of received mails to files. One instance serves one mail reader; while it
 * writes, the stream it writes to can be closed from another thread to abort a hanging read.
 */
public class MailFileMethods
{
	private static final AtomicLong FILE_COUNTER = new AtomicLong();

	private volatile OutputStream   outputStream;

	/**
	 * Returns a new file in the attachments buffer for a file of the given name. The name on disk
	 * is made unique, so two parts of the same name do not meet.
	 *
	 * @param fileName the name of the attachment
	 * @return the file, not created yet; its directory exists
	 */
	public File getFile( String fileName )
	{
		File dir = TempDirectory.ATTACHMENTS_PUFFER.toFile();
		dir.mkdirs();
		String unique = System.currentTimeMillis() + "_" + FILE_COUNTER.incrementAndGet() + "_" + fileName;
		return new File( dir, unique );
	}

	/**
	 * Writes a whole part, with its header lines, to a file. A failure is logged; the file then
	 * does not exist.
	 *
	 * @param file the file
	 * @param part the part, for example the whole mail
	 * @param asText whether the written data is also returned as text
	 * @return the written data as text if asked for and the part could be written, else null
	 */
	@Nullable
	public String writeToFile( File file, Part part, boolean asText )
	{
		StringBuilder text = asText ? new StringBuilder() : null;
		try
		{
			writePartToFile( file, part, false, null, text );
		}
		catch( IOException | MessagingException e )
		{
			LogManager.getLogger( "Mail" ).error( e );
			return null;
		}
		return text == null ? null : text.toString();
	}

	/**
	 * Writes a part to a file.
	 *
	 * @param file the file
	 * @param part the part
	 * @param decoded true to write the decoded content of the part, as an attachment is stored;
	 *            false to write the part as it came, with its header lines
	 * @param charset the charset the written data is read in for textOut; null for UTF-8
	 * @param textOut if not null, the written data is appended to it as text
	 * @throws IOException if the part can not be read or the file not written; a partly written
	 *             file is deleted
	 * @throws MessagingException if the part can not be read
	 */
	public void writePartToFile( File file, Part part, boolean decoded, @Nullable String charset, @Nullable StringBuilder textOut ) throws IOException, MessagingException
	{
		writePart( () -> new FileOutputStream( file ), () -> Files.deleteIfExists( file.toPath() ), part, decoded, charset, textOut );
	}

	/**
	 * Writes a part to an entry of the persistence, as {@link #writePartToFile(File, Part, boolean, String, StringBuilder)}
	 * writes it to a file; the folders above the entry are created.
	 *
	 * @param entry the entry
	 * @param part the part
	 * @param decoded true to write the decoded content of the part, false to write the part as it came
	 * @param charset the charset the written data is read in for textOut; null for UTF-8
	 * @param textOut if not null, the written data is appended to it as text
	 * @throws IOException if the part can not be read or the entry not written; a partly written entry is deleted
	 * @throws MessagingException if the part can not be read
	 */
	public void writePartToFile( PersistenceEntry entry, Part part, boolean decoded, @Nullable String charset, @Nullable StringBuilder textOut ) throws IOException, MessagingException
	{
		writePart( entry::getOutputStream, entry::deleteValue, part, decoded, charset, textOut );
	}

	/** Opens the stream a part is written to. */
	private interface Target
	{
		OutputStream open() throws IOException;
	}

	/** Removes a partly written target. */
	private interface Cleanup
	{
		void run() throws IOException;
	}

	private void writePart( Target file, Cleanup delete, Part part, boolean decoded, @Nullable String charset, @Nullable StringBuilder textOut ) throws IOException, MessagingException
	{
		ByteArrayOutputStream copy = textOut == null ? null : new ByteArrayOutputStream();
		boolean done = false;
		try( OutputStream out = file.open() )
		{
			outputStream = out;
			OutputStream target = copy == null ? out : new TeeStream( out, copy );
			if( decoded )
			{
				try( InputStream in = part.getInputStream() )
				{
					in.transferTo( target );
				}
			}
			else
			{
				part.writeTo( target );
			}
			target.flush();
			done = true;
		}
		finally
		{
			outputStream = null;
			if( !done )
			{
				delete.run();
			}
		}
		if( textOut != null )
		{
			Charset cs = StandardCharsets.UTF_8;
			if( charset != null && Charset.isSupported( charset ) )
			{
				cs = Charset.forName( charset );
			}
			textOut.append( new String( copy.toByteArray(), cs ) );
		}
	}

	/**
	 * @return whether a part is being written now
	 */
	public boolean isOutputStreamUsed()
	{
		return outputStream != null;
	}

	/**
	 * Closes the stream a part is being written to, so that the writing fails and returns.
	 * @throws IOException if closing fails
	 */
	public void closeOutputStream() throws IOException
	{
		OutputStream out = outputStream;
		if( out != null )
		{
			out.close();
		}
	}

	/**
	 * Writes to two streams.
	 */
	private static class TeeStream extends OutputStream
	{
		private final OutputStream first;

		private final OutputStream second;

		TeeStream( OutputStream first, OutputStream second )
		{
			this.first = first;
			this.second = second;
		}

		@Override
		public void write( int b ) throws IOException
		{
			first.write( b );
			second.write( b );
		}

		@Override
		public void write( byte[] b, int off, int len ) throws IOException
		{
			first.write( b, off, len );
			second.write( b, off, len );
		}

		@Override
		public void flush() throws IOException
		{
			first.flush();
			second.flush();
		}
	}
}
