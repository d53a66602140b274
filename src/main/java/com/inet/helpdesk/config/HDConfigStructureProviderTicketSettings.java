/*
 * Adds a ticket settings group to the configuration structure, with one category and one property
 * group. That property group holds the default ITIL type, font name and size, plain text flag,
 * closing mail time and company address, and validation checks the font size and the mail time. On
 * save the base class stores the value first, then the matching column of tblOptionen is written
 * through the connection factory; a key with no column is only stored in the configuration. A
 * database error or a failed number parse is logged and turned into a ClientMessageException
 * carrying the translated DBError text.
 */
package com.inet.helpdesk.config;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import com.inet.config.ConfigKey;
import com.inet.config.structure.ConfigStructure;
import com.inet.config.structure.model.BooleanConfigProperty;
import com.inet.config.structure.model.ConfigCategory;
import com.inet.config.structure.model.ConfigConditionAction;
import com.inet.config.structure.model.ConfigGroup;
import com.inet.config.structure.model.ConfigProperty;
import com.inet.config.structure.model.ConfigPropertyGroup;
import com.inet.config.structure.model.ConfigValidationMsg;
import com.inet.config.structure.model.LocalizedKey;
import com.inet.config.structure.model.SelectConfigProperty;
import com.inet.config.structure.provider.AbstractStructureProvider;
import com.inet.config.structure.provider.ConfigStructureSettings;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.http.ClientMessageException;

/**
 * Provides the ticket settings: the defaults of new tickets and their steps (ITIL type, font,
 * plain text, the time after which a closing mail is sent) and the company address. Each value is
 * kept in the configuration and in the first row of tblOptionen, from which the start copies them
 * into the configuration again.
 */
public class HDConfigStructureProviderTicketSettings extends AbstractStructureProvider
{
    /**
     * Key of the group, also used as its translation key.
     */
    private static final String     GROUP_TICKETSETTINGS    = "ticketsettings";

    /**
     * The only category of the group, and the only category key that validate checks.
     */
    private static final String     CATEGORY_TICKETDEFAULTS = "helpdesk.main.ticketdefaults";

    /**
     * The only property group key for which addPropertiesTo adds anything.
     */
    private static final String     PROP_GROUP_DEFAULTS     = "helpdesk.ticketdefaults.main";

    /**
     * Source of the connections save opens, one per saved value that has a column;
     * try-with-resources closes each.
     */
    private final ConnectionFactory connectionFactory;

    /**
     * @param connectionFactory the database with tblOptionen
     */
    public HDConfigStructureProviderTicketSettings( ConnectionFactory connectionFactory )
    {
        this.connectionFactory = connectionFactory;
    }

    @Override
    public void addGroupsTo( @Nonnull Set<ConfigGroup> groups, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // The group is added whatever the advanced flag is.
        groups.add( new ConfigGroup( 130, GROUP_TICKETSETTINGS, translate( settings, GROUP_TICKETSETTINGS ) ) );
    }

    @Override
    public void addCategoriesTo( @Nonnull Set<ConfigCategory> categories, @Nonnull String groupKey, boolean advanced, @Nonnull ConfigStructureSettings settings )
    {
        // Only the ticket settings group gets this category; any other group key leaves the set
        // unchanged.
        if( GROUP_TICKETSETTINGS.equals( groupKey ) )
        {
            categories.add( new ConfigCategory( 100, CATEGORY_TICKETDEFAULTS, translate( settings, "TicketDefaults" ), "ticket.settings.defaults" ) );
        }
    }

    @Override
    public void addPropertyGroupsTo( @Nonnull Set<ConfigPropertyGroup> propertyGroups, @Nonnull String categoryKey, boolean advanced,
                                     @Nonnull ConfigStructureSettings settings )
    {
        if( CATEGORY_TICKETDEFAULTS.equals( categoryKey ) )
        {
            propertyGroups.add( new ConfigPropertyGroup( 100, PROP_GROUP_DEFAULTS ) );
        }
    }

    @Override
    public void addPropertiesTo( @Nonnull Set<ConfigProperty> properties, @Nonnull String propertyGroupKey, boolean advanced,
                                 @Nonnull ConfigStructureSettings settings )
    {
        // Any other property group returns here, before the ITIL types are read.
        if( !PROP_GROUP_DEFAULTS.equals( propertyGroupKey ) )
        {
            return;
        }
        List<LocalizedKey> itils = new ArrayList<>();
        // The first option has key "0" and an empty label, ahead of the stored ITIL types.
        itils.add( new LocalizedKey( "0", "" ) );
        // Each ITIL type becomes an option keyed by its id as text, e.g. id 3 gives key "3",
        // labelled with its display value.
        for( ItilVO itil : ItilManager.getInstance().getAll( true ) )
        {
            itils.add( new LocalizedKey( String.valueOf( itil.getId() ), itil.getDisplayValue() ) );
        }
        String itilKey = HDConfigKeys.DEFAULT_TICKET_ITIL_ID.getKey();
        // The select is built directly with position 100 and the ITIL options; its value is the
        // current configuration value of the key.
        properties.add( new SelectConfigProperty( 100, itilKey, "FixNumber", translate( settings, itilKey ), settings.getValue( itilKey ), null, itils ) );
        addTo( properties, HDConfigKeys.DEFAULT_TICKET_FONT_NAME.getKey(), "SimpleText", settings );
        addTo( properties, HDConfigKeys.DEFAULT_TICKET_FONT_SIZE.getKey(), "FixNumber", settings );
        String plainKey = HDConfigKeys.DEFAULT_TICKET_PLAINTEXT_REASTEP.getKey();
        // The position is the count of properties already in the set times 100, e.g. 300 when the
        // set holds only the three added above.
        properties.add( new BooleanConfigProperty( properties.size() * 100, plainKey, "Boolean", translate( settings, plainKey ), settings.getValue( plainKey ), null, "false" ) );
        addTo( properties, HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME.getKey(), "FixNumber", settings );
        addTo( properties, HDConfigKeys.DEFAULT_COMPANY_ADDRESS.getKey(), "MultiLineText", settings );
    }

    /**
     * The font size must be a whole number from 6 to 72, the time of the closing mail a whole number
     * of at least 0.
     */
    @Override
    public void validate( @Nullable String categoryKey, @Nonnull ArrayList<ConfigValidationMsg> messages, @Nonnull ArrayList<ConfigConditionAction> conditions,
                          @Nonnull ConfigStructureSettings settings )
    {
        // A null category key matches nothing, so no check runs.
        if( CATEGORY_TICKETDEFAULTS.equals( categoryKey ) )
        {
            // Font sizes from 6 to 72 inclusive pass.
            checkNumber( messages, settings, HDConfigKeys.DEFAULT_TICKET_FONT_SIZE, 6, 72 );
            // With Integer.MAX_VALUE as the upper bound only the lower bound 0 matters, since
            // parseInt refuses larger numbers anyway.
            checkNumber( messages, settings, HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME, 0, Integer.MAX_VALUE );
        }
    }

    private void checkNumber( List<ConfigValidationMsg> messages, ConfigStructureSettings settings, ConfigKey key, int min, int max )
    {
        // Only a value changed in this request is checked; an unchanged one is not looked at.
        String value = settings.getChangedValue( key );
        if( value == null )
        {
            return;
        }
        try
        {
            // Surrounding whitespace is dropped first, so " 12 " passes for the font size, while
            // "5" and "12.5" do not.
            int number = Integer.parseInt( value.trim() );
            if( number >= min && number <= max )
            {
                return;
            }
        }
        catch( NumberFormatException e )
        {
            // refused below
        }
        // Reached both for a number out of range and for text that is no whole number; the message
        // names the range and is bound to the key.
        messages.add( new ConfigValidationMsg( ConfigValidationMsg.Type.Invalid, translate( settings, "numberOutOfRange", Integer.valueOf( min ),
                                                                                             Integer.valueOf( max ) ), key.getKey() ) );
    }

    /**
     * Saves the value into the configuration and into its column of tblOptionen (for the plain text
     * setting the lowest bit of UsePlaintext).
     */
    @Override
    public ConfigStructure.SaveState save( String key, String value, @Nonnull ConfigStructureSettings settings )
    {
        // The configuration is written first, so it holds the new value even when the database
        // write below fails and throws.
        ConfigStructure.SaveState state = super.save( key, value, settings );
        String column = getColumn( key );
        // A key without a column ends here with the state from the base class.
        if( column != null )
        {
            try( Connection con = connectionFactory.getConnection() )
            {
                // UsePlaintext holds more than this setting, so only its lowest bit is replaced
                // and the other bits are read first.
                if( column.equals( "UsePlaintext" ) )
                {
                    int old = 0;
                    try( PreparedStatement st = con.prepareStatement( "SELECT UsePlaintext FROM tblOptionen" ); ResultSet rs = st.executeQuery() )
                    {
                        // No row reads as 0, so all other bits are then written as 0.
                        old = rs.next() ? rs.getInt( 1 ) : 0;
                    }
                    // Example: old 6 with value "true" gives (6 & ~1) | 1 = 7; old 7 with "false"
                    // gives 6. Boolean.parseBoolean gives false for anything but "true" ignoring
                    // case, null included.
                    update( con, column, Integer.valueOf( ( old & ~1 ) | ( Boolean.parseBoolean( value ) ? 1 : 0 ) ) );
                }
                else
                {
                    // FontName and Firma take the text as it is; the other columns get the trimmed
                    // value as an Integer, so text that is no number throws NumberFormatException,
                    // caught below.
                    update( con, column, column.equals( "FontName" ) || column.equals( "Firma" ) ? value : Integer.valueOf( value.trim() ) );
                }
            }
            catch( SQLException | RuntimeException e )
            {
                // SQL errors and runtime errors such as a failed number parse get the same log
                // entry and the same translated DBError message.
                HDLogger.error( e );
                throw new ClientMessageException( translate( settings, "DBError" ) );
            }
        }
        return state;
    }

    private static void update( Connection con, String column, Object value ) throws SQLException
    {
        // The column name is joined into the statement and only comes from the fixed names of
        // getColumn, while the value is bound as a parameter; without a WHERE clause the column is
        // set in all rows of the table.
        try( PreparedStatement st = con.prepareStatement( "UPDATE tblOptionen SET " + column + " = ?" ) )
        {
            st.setObject( 1, value );
            st.executeUpdate();
        }
    }

    /**
     * @return the column of tblOptionen that holds the value of the key, null for none
     */
    private static String getColumn( String key )
    {
        // Keys are compared in order against the fixed configuration keys, and each maps to one
        // column.
        if( HDConfigKeys.DEFAULT_TICKET_ITIL_ID.getKey().equals( key ) )
        {
            return "ItiID";
        }
        if( HDConfigKeys.DEFAULT_EMAIL_SEND_CLOSE_TIME.getKey().equals( key ) )
        {
            return "reaktZeit";
        }
        if( HDConfigKeys.DEFAULT_TICKET_FONT_NAME.getKey().equals( key ) )
        {
            return "FontName";
        }
        if( HDConfigKeys.DEFAULT_TICKET_FONT_SIZE.getKey().equals( key ) )
        {
            return "FontSize";
        }
        if( HDConfigKeys.DEFAULT_TICKET_PLAINTEXT_REASTEP.getKey().equals( key ) )
        {
            return "UsePlaintext";
        }
        // Any other key, null included, gives null, so save writes no database column for it.
        return HDConfigKeys.DEFAULT_COMPANY_ADDRESS.getKey().equals( key ) ? "Firma" : null;
    }
}
