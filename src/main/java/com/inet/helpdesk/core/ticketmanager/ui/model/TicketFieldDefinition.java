package com.inet.helpdesk.core.ticketmanager.ui.model;

import com.inet.annotations.InternalApi;
import com.inet.classloader.translations.TranslationKey;
import com.inet.field.ConfigurableField;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;

import java.net.URL;
import java.util.Comparator;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Definition of columns which act on tickets.
 */
@InternalApi
public abstract class TicketFieldDefinition implements ConfigurableField
{

    /**
     * grouping Support grouping for filter/column/search
     */
    public enum FIELD_GROUPING
    {
        /**
         * Grouping for ticket attributes
         */
        TICKET,
        /**
         * Grouping for owner
         */
        TICKET_OWNER;

        /**
         * @return display name
         */
        public String getDisplayName()
        {
            // The message key comes from the constant name, e.g.
            // "ticketlist.columns.grouping.TICKET_OWNER", so renaming a constant changes the
            // looked-up text.
            return Tickets.MSG.getMsg( "ticketlist.columns.grouping." + name() );
        }
    }

    /**
     * config definition of enduser visibility.
     */
    public enum ENDUSER_VISIBILITY
    {
        /** Default visibility */
        DEFAULT,

        /** Hide field for enduser */
        HIDE_ALWAYS,

        /** Show always for enduser */
        SHOW_ALWAYS
    }

    private FIELD_GROUPING grouping;

    private String key;

    private String description;

    private boolean supportsText;

    private boolean supportsIcon;

    /**
     * Sort priority; it is mutable through setSortPrio, though getPriority is final.
     */
    private int prio;

    /**
     * Creates a new instance of for a raw field attribute
     *
     * @param field {@link TicketField}
     * @param supportsText if the column stores some char data
     * @param supportsIcon if the column stores some image
     * @param prio the sort priority
     */
    @SuppressWarnings( "javadoc" )
    protected TicketFieldDefinition( TicketField<?> field, boolean supportsText, boolean supportsIcon, int prio )
    {
        // Constructors without an explicit grouping always use TICKET.
        this( FIELD_GROUPING.TICKET, field.getKey(), supportsText, supportsIcon, prio );
    }

    /**
     * Creates a new instance of for a computed field attribute.
     *
     * @param attribute {@link TicketAttribute}
     * @param supportsText if the column stores some char data
     * @param supportsIcon if the column stores some image
     * @param prio the sort priority
     */
    @SuppressWarnings( "javadoc" )
    protected TicketFieldDefinition( TicketAttribute<?> attribute, boolean supportsText, boolean supportsIcon, int prio )
    {
        this( FIELD_GROUPING.TICKET, attribute.getKey(), supportsText, supportsIcon, prio );
    }

    /**
     * Creates a new instance of for a raw field attribute
     *
     * @param grouping The Grouping
     * @param field {@link TicketField}
     * @param supportsText if the column stores some char data
     * @param supportsIcon if the column stores some image
     * @param prio the sort priority
     */
    @SuppressWarnings( "javadoc" )
    protected TicketFieldDefinition( FIELD_GROUPING grouping, TicketField<?> field, boolean supportsText,
                                     boolean supportsIcon, int prio )
    {
        this( grouping, field.getKey(), supportsText, supportsIcon, prio );
    }

    /**
     * Creates a new instance of for a computed field attribute.
     *
     * @param grouping The Grouping
     * @param attribute {@link TicketAttribute}
     * @param supportsText if the column stores some char data
     * @param supportsIcon if the column stores some image
     * @param prio the sort priority
     */
    @SuppressWarnings( "javadoc" )
    protected TicketFieldDefinition( FIELD_GROUPING grouping, TicketAttribute<?> attribute, boolean supportsText,
                                     boolean supportsIcon, int prio )
    {
        this( grouping, attribute.getKey(), supportsText, supportsIcon, prio );
    }

    /**
     * All other constructors end here, passing the key of the field or attribute. This key drives
     * getDisplayName, getFieldKey and the default comparator.
     */
    @SuppressWarnings( "javadoc" )
    protected TicketFieldDefinition( FIELD_GROUPING grouping, String key, boolean supportsText, boolean supportsIcon,
                                     int prio )
    {
        this.grouping = grouping;
        this.key = key;
        this.supportsText = supportsText;
        this.supportsIcon = supportsIcon;
        this.prio = prio;
    }

    /**
     * Get the grouping.
     *
     * @return the grouping
     */
    public FIELD_GROUPING getGrouping()
    {
        return grouping;
    }

    /**
     * Get the key for the column.
     *
     * @return attribute or field name
     */
    public String getKey()
    {
        return key;
    }

    /**
     * If the column store some char data
     *
     * @return true if the column stores some char data
     */
    public boolean supportsText()
    {
        return supportsText;
    }

    /**
     * If the column store some image
     *
     * @return true if the column stores some image
     */
    public boolean supportsIcon()
    {
        return supportsIcon;
    }

    /**
     * Get the name of the column to display in lists
     *
     * @return the display string
     */
    public String getDisplayName()
    {
        // Resolved from the key on every call, so there is no cached text.
        return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName( getKey() );
    }

    /**
     * Get the icon for the column or null if no icon exists.
     *
     * @param desiredSize the desired size
     * @return url or null
     */
    public URL getColumnIcon( Integer desiredSize )
    {
        return null;
    }

    /**
     * Get the icon for the image described by valueAsString or null if no image exists for the valueAsString.
     *
     * @param valueAsString The value of the column
     * @param desiredSize The desired size
     * @return url or null
     */
    public URL getIconForValue( String valueAsString, int desiredSize )
    {
        return null;
    }

    /**
     * The value to check for the icon. See {@link #getIconForValue(String, int)}.<br>
     * If null no icon get provided for the icon.
     *
     * @param ticket The ticket to check
     * @return the value used in {@link #getIconForValue(String, int)} or null
     */
    public String getValueAsStringForIcon( @Nonnull TicketVO ticket )
    {
        return null;
    }

    /**
     * Get the display value of the column.
     *
     * @param task the ticket
     * @return a string that represents the value
     */
    public abstract String getDisplayValue( @Nonnull TicketVO task );

    /**
     * If this field is available.
     *
     * @return true by default
     */
    public boolean isAvailable()
    {
        return true;
    }

    /**
     * Get the definition of the available grouping
     *
     * @return the definition, {@link SortGroupInformation#noSortGroups} by default
     */
    public SortGroupInformation getSortGroupInformation()
    {
        return SortGroupInformation.noSortGroups;
    }

    /**
     * Get the edit definition or null if no edit is for the field available.
     *
     * @return EditDefinitions or null.
     */
    @Nullable
    public FieldEditDefinition getEditDefinition()
    {
        return null;
    }

    /**
     * Get the definition needed for sorting the ticket on this field.
     *
     * @return the Comparator, never null
     */
    @Nonnull
    @SuppressWarnings( { "rawtypes", "unchecked" } )
    public Comparator<TicketVO> getComparator()
    {
        // Raw types are needed because the value type behind the key is not known here. The values
        // of both tickets must be mutually Comparable, otherwise compare throws ClassCastException
        // when sorting.
        Comparator comp = Comparator.naturalOrder();
        // Null values sort before all non-null values instead of causing a NullPointerException.
        Comparator<Object> nullsFirst = Comparator.nullsFirst( comp );

        // The key is read per comparison, so each compare call fetches both values again.
        return ( ticket1, ticket2 ) -> nullsFirst.compare( ticket1.getForKey( key ), ticket2.getForKey( key ) );
    }

    /**
     * Get the definition for an iterator for the values within this field.
     *
     * @return the iterator definition, null if not supported.
     */
    @Nullable
    public FieldSortedIteratorDefinition getSortedDefinition()
    {
        return null;
    }

    /**
     * The ConfigurableField key is always the same as the column key.
     */
    @Override
    public String getFieldKey()
    {
        return getKey();
    }

    /**
     * Set the sort priority.
     *
     * @param prio priority
     */
    public void setSortPrio( int prio )
    {
        // This changes what getPriority returns afterwards for this instance.
        this.prio = prio;
    }

    /**
     * Get the sort priority.
     *
     * @return priority
     */
    public final int getPriority()
    {
        return prio;
    }

    /**
     * Get the description of the field.
     *
     * @return the description
     */
    public String getDescription()
    {
        return description;
    }

    /**
     * Get the label of the field.
     *
     * @return the display name
     */
    public String getLabel()
    {
        // The label is always the display name, so overriding getDisplayName changes both.
        return getDisplayName();
    }

    /**
     * Not supported for ticket fields.
     *
     * @return never returns
     */
    public TranslationKey getLabelTranslationKey()
    {
        // Always throws, so callers must not request a translation key for ticket fields.
        throw new UnsupportedOperationException( "Implement when adding ticket fields to field settings GUI" );
    }

    /**
     * The default ignores the ticket and returns the ticket-independent description.
     */
    public String getDescription( TicketVO ticket )
    {
        return getDescription();
    }

    /**
     * If this field is visible for an enduser.
     *
     * @return {@link ENDUSER_VISIBILITY}
     */
    public @Nonnull ENDUSER_VISIBILITY getEnduserVisibility()
    {
        // Subclasses override this to force hiding or showing for endusers.
        return ENDUSER_VISIBILITY.DEFAULT;
    }
}
