package srv.automatic;

import com.inet.helpdesk.config.FieldMapping;
import com.inet.helpdesk.config.FieldMappingEntry;
import com.inet.helpdesk.data.UserDataConnectorImpl;
import com.inet.logging.LogManager;

import javax.annotation.Nonnull;
import javax.mail.internet.AddressException;

/**
 * Import Utilities
 */
public class ImportUtilities {

    /**
     * removes containing unprintable characters and handles punctuation marks.
     *
     * @param fm mapping between client and server data
     * @param value the imported data value
     * @return modified value
     */
    public static String validateValues( FieldMappingEntry fm, String value ) throws AddressException {
        // A null value becomes an empty string, so callers never receive null.
        if( value == null ) {
            return "";
        }

        // remove containing unprintable characters
        value = replaceNonDisplayableCharacters( fm, value );

        // mail addresses are validated and joined, other values are cut to the column size
        if( "Email".equals( fm.getDefininitionColumn() ) ) {
            // Mail addresses are never cut. An address that would overflow the column is dropped
            // as a whole.
            value = validateMailAdresses( value, FieldMapping.getColumnSize( fm.getDefininitionColumn() ) );
        } else if( FieldMapping.getColumnSize( fm.getDefininitionColumn() ) > -1
            && value.length() > FieldMapping.getColumnSize( fm.getDefininitionColumn() ) ) {
            LogManager.getLogger( "Data Import" ).error(
                fm.getDefininitionColumn() + " -" + value
                    + "- wird gek\u00fcrzt!" );
            // A column size of -1 means no limit, so the value is kept at full length.
            value = value.substring( 0, FieldMapping.getColumnSize( fm.getDefininitionColumn() ) );
        }
        return value;
    }

    /**
     * Replaces control characters with spaces and trims the result. Line breaks are kept in the column "Frei6".
     * 
     * @param fm {@link FieldMappingEntry}
     * @param str the imported field value
     * @return value with removed non-displayable characters
     */
    private static String replaceNonDisplayableCharacters( FieldMappingEntry fm, @Nonnull String str ) {
        // The string is only copied once a control character is found. Without one, the same
        // instance is returned untrimmed.
        for( int i = 0; i < str.length(); i++ ) {
            if( str.charAt( i ) < ' ' ) {
                char[] chars = str.toCharArray();
                for( int n = i; n < chars.length; n++ ) {
                    if( str.charAt( n ) < ' ' ) {
                        // Only a line feed in "Frei6" survives. Carriage returns and all other
                        // characters below space become spaces. The trim that follows still strips
                        // leading and trailing line feeds.
                        if( str.charAt( n ) != '\n' || !"Frei6".equals( fm.getDefininitionColumn() ) ) {
                            chars[n] = ' ';
                        }
                    }
                }
                return new String( chars ).trim();
            }
        }
        return str;
    }

    private static String validateMailAdresses( String addresses, int size ) throws AddressException {
        if( addresses.length() > 0 ) {
            StringBuilder buf = new StringBuilder();
            // Consecutive separators such as ", " yield empty parts, which the length check below
            // skips.
            String[] mails = addresses.split( ";|,|\\s" );
            for( String mailAdr : mails ) {
                if( mailAdr.length() > 0 ) {
                    // Every non-empty part is checked, including parts later dropped for length. A
                    // failed check aborts the whole value.
                    UserDataConnectorImpl.checkEmailReceivers( mailAdr );
                    if( buf.length() > 0 ) {
                        // next mail address separated by semicolon -> check for admissible length field
                        if( buf.length() + 1 + mailAdr.length() < size ) {
                            buf.append( ';' ).append( mailAdr );
                        }
                    } else if( mailAdr.length() < size ) {
                        // first mail address
                        buf.append( mailAdr );
                    }
                }
            }
            return buf.toString();
        }

        return addresses;
    }
}
