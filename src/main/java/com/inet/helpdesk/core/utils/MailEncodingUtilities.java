package com.inet.helpdesk.core.utils;

import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;

import javax.annotation.Nullable;
import javax.mail.internet.MimeUtility;

/**
 * Repairs the encoding of texts read from mails, such as subjects and header values.
 */
public class MailEncodingUtilities
{
    private MailEncodingUtilities()
    {
    }

    /**
     * Tries to turn a text as read from a mail into what the sender wrote.
     *
     * @param text the text, may be null
     * @param decodeEncodedWords whether MIME encoded words ("=?charset?B?...?=") left in the text are
     *            decoded
     * @param repairUtf8 whether a text whose UTF-8 bytes were read as ISO-8859-1 (for example "Ã¤"
     *            for "ä") is read again as UTF-8
     * @return the repaired text; the text as given where nothing could be repaired
     */
    @Nullable
    public static String tryEncoding( @Nullable String text, boolean decodeEncodedWords, boolean repairUtf8 )
    {
        if( text == null )
        {
            return null;
        }
        String result = text;
        if( decodeEncodedWords && result.contains( "=?" ) && result.contains( "?=" ) )
        {
            try
            {
                // encoded words directly after each other are one text, also when the sender put a
                // line break between them
                result = MimeUtility.decodeText( result.replaceAll( "\\?=\\s+=\\?", "?= =?" ) );
            }
            catch( Exception e )
            {
                // not decodable: keep the text
            }
        }
        if( repairUtf8 && looksLikeUtf8ReadAsLatin1( result ) )
        {
            try
            {
                result = StandardCharsets.UTF_8.newDecoder().onMalformedInput( CodingErrorAction.REPORT )
                                .onUnmappableCharacter( CodingErrorAction.REPORT )
                                .decode( ByteBuffer.wrap( result.getBytes( StandardCharsets.ISO_8859_1 ) ) ).toString();
            }
            catch( CharacterCodingException e )
            {
                // no valid UTF-8: the text was meant as it is
            }
        }
        return result;
    }

    /**
     * A UTF-8 lead byte (0xC2 to 0xF4) followed by a continuation byte (0x80 to 0xBF), each read as
     * one character, and no character beyond ISO-8859-1.
     */
    private static boolean looksLikeUtf8ReadAsLatin1( String text )
    {
        boolean found = false;
        for( int i = 0; i < text.length(); i++ )
        {
            char ch = text.charAt( i );
            if( ch > 0xFF )
            {
                return false;
            }
            if( ch >= 0xC2 && ch <= 0xF4 && i + 1 < text.length() && text.charAt( i + 1 ) >= 0x80 && text.charAt( i + 1 ) <= 0xBF )
            {
                found = true;
            }
        }
        return found;
    }
}
