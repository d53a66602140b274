package srv.mail;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

/**
 * Helpers for the mail addresses the server handles.
 */
public class Mail
{
    private Mail()
    {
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
