package com.inet.helpdesk.core.ticketview;

import com.inet.annotations.JsonData;
import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.html.utils.Base64;
import com.inet.http.servlet.ClientLocale;
import com.inet.id.GUID;
import com.inet.lib.util.LocaleUtils;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.search.command.AndSearchExpression;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.TextSearchCommandBuilder;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Defines a filter of tickets.
 *
 */
@JsonData
public class CustomTicketViewDefinition implements TicketViewDefinition
{

    /**
     * These phrases are compared verbatim in switch statements against getGlobalViewDefinition(),
     * which includes a "parent|" prefix when one is set. Their derived ids also form message keys.
     * Changing any text breaks the lookup of names, descriptions and icons.
     */
    public static final String GLOBAL_UNREAD = "statusid:>=\"100\" statusid:<=\"101\"";

    public static final String GLOBAL_RECENTLY_CHANGED = "lastchanged:7d";

    public static final String GLOBAL_TERMIN = "terminvereinbarungdate:>1d";

    public static final String GLOBAL_REMINDER = "statusid:\"150\"";

    public static final String GLOBAL_UNTOUCHED = "opentickets|lastchanged:<1m";

    public static final String GLOBAL_OLD = "opentickets|inquirydate:<1m";

    /**
     * Prefix for closed-ticket views. A day count followed by "d" is appended, and getDisplayName
     * parses that number back out.
     */
    private final static String GLOBAL_CLOSED_BASE = "statusid:>=\"300\" closeddate:";

    public static final String GLOBAL_CLOSED_14 = GLOBAL_CLOSED_BASE + "14d";

    public static final String GLOBAL_BUNDELD = "opentickets|tickettags:\"0\"";

    public static final String GLOBAL_DEADLINE = "opentickets|tickettags:\"2\"";

    public static final String GLOBAL_ESCALATED = "opentickets|tickettags:\"3\"";

    public static final String GLOBAL_EXPANSIV = "opentickets|sumtime:>300";

    private String id;

    private String parentId;

    private String displayName;

    private String description;

    private String phrase;

    private String subViewGroupingKey;

    private List<String> userGroups;

    private byte[] icondata;

    private String locale;

    /**
     * Used only by createGlobalView, which sets fields directly and skips the phrase
     * generalization done by the public constructor.
     */
    private CustomTicketViewDefinition()
    {
    }

    /**
     * Create a new instance.
     *
     * @param id the id of the view, never null
     * @param parentId the parent view id or null
     * @param displayName name of the view
     * @param description description of the view
     * @param phrase the search phrase of the filter, never null
     * @param subViewGroupingKey the key of the SubViewGroupingDefinition to use
     * @param userGroups the ids of the allowed user groups or null for personal view
     * @param icondata optional data of an icon, can be null
     */
    public CustomTicketViewDefinition( @Nonnull String id, @Nullable String parentId, @Nullable String displayName,
                                       @Nullable String description, String phrase, String subViewGroupingKey,
                                       @Nullable List<String> userGroups, byte[] icondata )
    {
        // Only id is enforced. Any other argument may be null here.
        Objects.requireNonNull( id );
        this.id = id;
        this.parentId = parentId;
        this.displayName = displayName;
        this.description = description;
        this.phrase = phrase;
        this.subViewGroupingKey = subViewGroupingKey;
        this.userGroups = userGroups;
        this.icondata = icondata;
        // By default the phrase is treated as written in the client's locale. It stays that way
        // unless the generalization below succeeds.
        this.locale = ClientLocale.getThreadLocale().toString();
        // Parses the phrase in the client locale and writes it back in generic form. It then
        // reparses that form generically. Only if both parses yield equal expressions are the
        // generic phrase and a null locale stored. On any mismatch or failure, the original phrase
        // and locale remain.
        try
        {
            IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
            AndSearchExpression originalSearch = new TextSearchCommandBuilder( searchEngine, phrase ).build().getSearchExpression();
            StringBuilder phraseBuilder = new StringBuilder();
            originalSearch.toPhrase( phraseBuilder, searchEngine, true );
            String genericPhrase = phraseBuilder.toString();
            AndSearchExpression genericSearch = new TextSearchCommandBuilder( searchEngine, genericPhrase ).buildWithGenericLocale().getSearchExpression();
            if( originalSearch.equals( genericSearch ) )
            {
                locale = null;
                this.phrase = genericPhrase;
            }
        }
        catch( Throwable th )
        {
            // ignore here
            LogManager.getApplicationLogger().debug( th );
        }
    }

    /**
     * Create a new view definition for a global view.
     * 
     * @param generalizePhrase the search phrase of the filter, never null. Is generalized. Must not be empty.
     * @param group the grouping or null
     * @param userGroupIDs the ids of the allowed user groups
     * @return the definition
     */
    @Nonnull
    public static CustomTicketViewDefinition createGlobalView( @Nonnull String generalizePhrase,
                                                               SubViewGroupingDefinition group,
                                                               @Nonnull List<GUID> userGroupIDs )
    {
        return createGlobalView( generalizePhrase, group, userGroupIDs, null );
    }

    /**
     * Create a new view definition for a global view.
     * 
     * @param generalizePhrase the search phrase of the filter, never null. Is generalized. Must not be empty.
     * @param group the grouping or null
     * @param userGroupIDs the ids of the allowed user groups
     * @param viewID if set then this is the viewID, otherwise a viewID is generated
     * @return the definition
     */
    @Nonnull
    public static CustomTicketViewDefinition createGlobalView( @Nonnull String generalizePhrase,
                                                               SubViewGroupingDefinition group,
                                                               @Nonnull List<GUID> userGroupIDs, String viewID )
    {
        return createGlobalView( generalizePhrase, group, userGroupIDs, viewID, null );
    }

    /**
     * Create a new view definition for a global view.
     * 
     * @param generalizePhrase the search phrase of the filter, never null. Is generalized. Must not be empty.
     * @param group the grouping or null
     * @param userGroupIDs the ids of the allowed user groups
     * @param viewID if set then this is the viewID, otherwise a viewID is generated
     * @param name if set following a display name for this view
     * @return the definition
     */
    @Nonnull
    public static CustomTicketViewDefinition createGlobalView( @Nonnull String generalizePhrase,
                                                               SubViewGroupingDefinition group,
                                                               @Nonnull List<GUID> userGroupIDs, String viewID, String name )
    {
        CustomTicketViewDefinition view = new CustomTicketViewDefinition();
        // Only the first '|' splits, and only at index above 0. For example
        // "opentickets|sumtime:>300" gives parent "opentickets" and phrase "sumtime:>300", while a
        // leading '|' stays in the phrase.
        int idx = generalizePhrase.indexOf( '|' );
        if( idx > 0 )
        {
            view.parentId = generalizePhrase.substring( 0, idx );
            generalizePhrase = generalizePhrase.substring( idx + 1 );
        }
        view.phrase = generalizePhrase;
        if( group != null )
        {
            view.subViewGroupingKey = group.getKey();
        }
        // The id is derived from the phrase only when no viewID is given, so equal phrases with
        // equal parents yield the same id.
        view.id = viewID != null ? viewID : view.createIdFromPhrase();
        // Global views are always evaluated with the generic locale.
        view.locale = null;
        // A non-null user group list makes getCategoryKey report "globalviews".
        view.userGroups = Collections.unmodifiableList( userGroupIDs.stream().map( t -> t.toString() ).collect( Collectors.toList() ) );
        view.displayName = name;
        return view;
    }

    @Nonnull
    private String createIdFromPhrase()
    {
        // For example, GLOBAL_UNREAD goes through these steps: quotes are removed, spaces and
        // colons become dots, giving "statusid.>=100.statusid.<=101", and the operators are
        // replaced, giving "statusid.ge100.statusid.le101".
        String id = phrase;
        if( parentId != null )
        {
            id = parentId + "_" + phrase;
        }
        id = id.replace( "'", "" ).replace( "\"", "" ).replace( " ", "." ).replace( ":", "." );

        // "<=" must be replaced before "<" and ">=" before ">". Otherwise "<=" would become "lt=".
        id = id.replace( "<=", "le" );
        id = id.replace( "<", "lt" );
        id = id.replace( ">=", "ge" );
        id = id.replace( ">", "gt" );

        // An empty phrase with a grouping uses the grouping key as id. The string built above is
        // discarded in that case.
        if( StringFunctions.isEmpty( phrase ) && subViewGroupingKey != null )
        {
            return subViewGroupingKey;
        }
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nonnull
    public String getID()
    {
        return id;
    }

    /**
     * @return the parent view id or null
     */
    @Nullable
    public String getParentID()
    {
        return parentId;
    }

    /**
     * Get the definition valid as global view.
     * 
     * @return the filter
     */
    @Nonnull
    private String getGlobalViewDefinition()
    {
        // This is the inverse of the split in createGlobalView, restoring the form the GLOBAL_
        // constants are written in.
        return parentId == null ? phrase : parentId + "|" + phrase;
    }

    /**
     * @return the name of the filter, without this name the id is used. Note that internationalize names are start
     *         with "view."
     */
    @Override
    @Nonnull
    public String getDisplayName()
    {
        if( StringFunctions.isEmpty( displayName ) )
        {
            if( !StringFunctions.isEmpty( phrase ) )
            {
                // Built-in phrases get translated names under "view." plus the derived id.
                switch( getGlobalViewDefinition() )
                {
                case GLOBAL_UNREAD:
                case GLOBAL_RECENTLY_CHANGED:
                case GLOBAL_TERMIN:
                case GLOBAL_REMINDER:
                case GLOBAL_UNTOUCHED:
                case GLOBAL_OLD:
                case GLOBAL_BUNDELD:
                case GLOBAL_DEADLINE:
                case GLOBAL_ESCALATED:
                case GLOBAL_EXPANSIV:
                    return Tickets.MSG.getMsg( "view." + createIdFromPhrase() );
                default:
                    // For example, GLOBAL_CLOSED_14 yields the substring "14", which becomes the
                    // argument of "view.closedtickets". A non-numeric middle falls through to the
                    // phrase display below.
                    if( getGlobalViewDefinition().startsWith( GLOBAL_CLOSED_BASE ) && getGlobalViewDefinition().endsWith( "d" ) )
                    {
                        try
                        {
                            int days = Integer.parseInt( getGlobalViewDefinition().substring( GLOBAL_CLOSED_BASE.length(), getGlobalViewDefinition().length() - 1 ) );
                            return Tickets.MSG.getMsg( "view.closedtickets", days );
                        }
                        catch( NumberFormatException e )
                        {
                            // handle in next return
                        }
                    }
                    // A generic phrase is rendered back into readable form for display. If that
                    // fails, the stored phrase is shown unchanged.
                    if( locale == null )
                    {
                        try
                        {
                            IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
                            AndSearchExpression searchExpression = new TextSearchCommandBuilder( searchEngine, phrase ).buildWithGenericLocale().getSearchExpression();
                            StringBuilder phraseBuilder = new StringBuilder();
                            searchExpression.toPhrase( phraseBuilder, searchEngine, false );
                            return phraseBuilder.toString();
                        }
                        catch( Throwable th )
                        {
                            // ignore here
                            LogManager.getApplicationLogger().debug( th );
                        }
                    }
                    return phrase;
                }
            }
            // An empty phrase falls back to the grouping's name. If the plugin lookup throws
            // IllegalStateException, the id is used instead.
            if( subViewGroupingKey != null )
            {
                try
                {
                    SubViewGroupingDefinition subViewGrouping = ServerPluginManager.getInstance().getSingleInstanceByName( SubViewGroupingDefinition.class, subViewGroupingKey, false );
                    return subViewGrouping.getDisplayName();
                }
                catch( IllegalStateException e )
                {
                    // ignore -> use viewID
                }
            }
            return id;
        }
        return displayName;
    }

    /**
     * @return the raw displayName if set, null otherwise
     */
    @Nullable
    public String getRawDisplayName()
    {
        return displayName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    @Nullable
    public String getDescription()
    {
        // Default descriptions exist only for the built-in phrases. Any other view returns its
        // stored description, which may be null.
        if( StringFunctions.isEmpty( description ) && !StringFunctions.isEmpty( phrase ) )
        {
            switch( getGlobalViewDefinition() )
            {
            case GLOBAL_UNREAD:
            case GLOBAL_RECENTLY_CHANGED:
            case GLOBAL_TERMIN:
            case GLOBAL_REMINDER:
            case GLOBAL_UNTOUCHED:
            case GLOBAL_OLD:
            case GLOBAL_BUNDELD:
            case GLOBAL_DEADLINE:
            case GLOBAL_ESCALATED:
            case GLOBAL_EXPANSIV:
                return Tickets.MSG.getMsg( "view.description." + createIdFromPhrase() );
            }
        }
        return description;
    }

    /**
     * @return the original description
     */
    @Nullable
    public String getRawDescription()
    {
        return description;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getCategoryKey()
    {
        // Views tied to a grouping have no category. Otherwise a null user group list marks a
        // personal view.
        if( subViewGroupingKey != null )
        {
            return null;
        }
        return userGroups == null ? "myviews" : "globalviews";
    }

    /**
     * @return the subview grouping
     */
    @Override
    public String getSubViewGroupingKey()
    {
        return subViewGroupingKey;
    }

    /**
     * @return the search phrase of this view
     */
    public String getSearchPhrase()
    {
        // Generic phrases are rendered into readable form the same way as in getDisplayName. The
        // raw phrase is the fallback.
        if( locale == null )
        {
            try
            {
                IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
                AndSearchExpression searchExpression = new TextSearchCommandBuilder( searchEngine, phrase ).buildWithGenericLocale().getSearchExpression();
                StringBuilder phraseBuilder = new StringBuilder();
                searchExpression.toPhrase( phraseBuilder, searchEngine, false );
                return phraseBuilder.toString();
            }
            catch( Throwable th )
            {
                // ignore here
                LogManager.getApplicationLogger().debug( th );
            }
        }
        return phrase;
    }

    /**
     * @return the search command for the phrase of this view
     */
    @Nonnull
    public SearchCommand createSearchCommand()
    {
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReaderForSystem().getSearchEngine();
        TextSearchCommandBuilder builder = new TextSearchCommandBuilder( searchEngine, phrase );
        // The stored locale must be the one the phrase was written in. A null locale means the
        // phrase was stored in generic form.
        return locale == null ? builder.buildWithGenericLocale() : builder.build( LocaleUtils.valueOf( locale ) );
    }

    /**
     * @return the user groups
     */
    public List<String> getUserGroups()
    {
        return userGroups;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getIconURL( String iconKey, int size )
    {
        // Stored icon data takes precedence. Built-in icons exist only for the reminder view and
        // the 14-day closed view, so other day counts get the default icon.
        if( icondata == null )
        {
            if( !StringFunctions.isEmpty( phrase ) )
            {
                switch( getGlobalViewDefinition() )
                {
                case GLOBAL_REMINDER:
                    return CustomTicketViewDefinition.class.getResource( "/com/inet/helpdesk/images/ticketview/remindertickets.png" );
                case GLOBAL_CLOSED_14:
                    return CustomTicketViewDefinition.class.getResource( "/com/inet/helpdesk/images/Status-erledigt.gif" );
                }
            }
            return TicketViewDefinition.super.getIconURL( iconKey, size );
        }
        // The bytes are always labelled as PNG, whatever format they hold.
        String url = "data:image/png;base64," + Base64.encodeBytes( icondata );
        try
        {
            return new URL( url );
        }
        catch( MalformedURLException e )
        {
            HDLogger.error( e );
            // A malformed URL is logged and no icon is returned.
            return null;
        }
    }

    /**
     * Removes the icon data of this view.
     */
    public void resetViewIcon()
    {
        this.icondata = null;
    }

    /**
     * Configuration key.
     */
    public static final ConfigValue<Integer> ENDUSDER_FROM_TICKET_NUM = new ConfigValue<>( HDConfigKeys.ENDUSER_ONLY_SHOW_FROM_TICKET_NUMBER );

    /**
     * If this is an enduser then add a condition based on the config
     * {@link HDConfigKeys#ENDUSER_ONLY_SHOW_FROM_TICKET_NUMBER}<br>
     * Note: If the user is a supporter then no condition gets added.
     *
     * @param userAccountId the current user
     * @param and to is added a condition
     */
    public static void addCondition_forEndUserFromTicketNumber( @Nonnull GUID userAccountId, @Nonnull AndSearchExpression and )
    {
        // A value that is null, 1 or lower adds no condition. In that case the user account is not
        // looked up.
        Integer minValue = ENDUSDER_FROM_TICKET_NUM.get();
        if( minValue != null && minValue.intValue() > 1 )
        {
            UserAccount userAccount = UserManager.getInstance().getUserAccount( userAccountId );
            // Supporters are never restricted. Everyone else only sees tickets with ticketid at or
            // above the configured value.
            if( !HDUsersAndGroups.isSupporter( userAccount ) )
            {
                and.add( new SearchCondition( "ticketid", SearchCondition.SearchTermOperator.GE, minValue ) );
            }
        }
    }

}
