package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.id.GUID;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.TextSearchTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;

/**
 * A free text field of a ticket whose name is set in the database. There are seven of them; the
 * identifier is one of this kind as well.
 */
public class TicketFieldCustomField extends TicketField<String>
{
    /** The start of the custom field keys, which end in 1 to 7. */
    public static final String KEY_PREFIX = "custom";

    private final int          maxLength;

    /**
     * @param searchTag the search tag that gives the key
     * @param defaultValue the default value
     * @param maxLength the most characters of a value
     */
    protected TicketFieldCustomField( SearchTag searchTag, String defaultValue, int maxLength )
    {
        super( searchTag, defaultValue );
        this.maxLength = maxLength;
    }

    private static TicketFieldCustomField create( int number )
    {
        TicketFieldCustomField[] field = new TicketFieldCustomField[1];
        SearchTag tag = new SearchTag( KEY_PREFIX + number, TextSearchTokenizer.DEFAULT, 100,
                                       () -> HDFieldDisplayNameProvider.getDisplayNameForFieldTranslatedInDatabase( field[0] ) );
        field[0] = new TicketFieldCustomField( tag, "", 255 );
        return field[0];
    }

    /**
     * @return the first custom field
     */
    public static TicketFieldCustomField createFirst()
    {
        return create( 1 );
    }

    /**
     * @return the second custom field
     */
    public static TicketFieldCustomField createSecond()
    {
        return create( 2 );
    }

    /**
     * @return the third custom field
     */
    public static TicketFieldCustomField createThird()
    {
        return create( 3 );
    }

    /**
     * @return the fourth custom field
     */
    public static TicketFieldCustomField createFourth()
    {
        return create( 4 );
    }

    /**
     * @return the fifth custom field
     */
    public static TicketFieldCustomField createFifth()
    {
        return create( 5 );
    }

    /**
     * @return the sixth custom field
     */
    public static TicketFieldCustomField createSixth()
    {
        return create( 6 );
    }

    /**
     * @return the seventh custom field
     */
    public static TicketFieldCustomField createSeventh()
    {
        return create( 7 );
    }

    /**
     * A missing value becomes the empty default.
     */
    @Override
    public String getValidOrDefaultValue( String value, GUID entryID )
    {
        if( value == null )
        {
            return "";
        }
        return super.getValidOrDefaultValue( value, entryID );
    }

    /**
     * Null means no value; a value may have at most the maximum length.
     */
    @Override
    public void validate( String value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfLengthExceedsLimit( value, maxLength );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        return master;
    }

    @Override
    public String valueToString( String fieldValue )
    {
        return fieldValue;
    }
}
