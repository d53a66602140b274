/*
 * Presents one ticket as a read-only map from search tag keys to values for the search index.
 * Lookups try ticket fields first, then attributes, then four special keys, then pluggable search
 * tags; fields and attributes count only when the ticket carries them, the others only when their
 * value is not null. The attachments attribute is turned into an integer, and step texts come from
 * a supplier, so they load only when asked for. entrySet builds the full map once and caches it,
 * so later ticket changes are not reflected in it.
 */
package com.inet.helpdesk.ticketmanager.search;

import com.inet.helpdesk.core.ticketmanager.PluggableTicketSearchTag;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.SearchTagTicketTags;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeHasAttachments;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.AbstractMap;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class TicketMap extends AbstractMap<String, Object>
{

  /**
   * Keys answered by getSpecial rather than by the field or attribute maps; entrySet walks this
   * list to include them.
   */
  final static List<String> SPECIAL_KEYS = Collections.unmodifiableList( Arrays.asList(
      "bundleslave",
      "workflowslave",
      SearchTagReaStepText.KEY,
      "tickettags" ) );

  private final TicketVO ticket;
  private final Supplier<Set<ReaStepTextVO>> reaStepTextsProvider;
  private final Map<String, TicketField> fieldMap;
  private final Map<String, TicketAttribute> attributeMap;
  private final Map<String, PluggableTicketSearchTag> pluggableSearchTagMap;
  private final List<SearchTagTicketTags.TicketTag> ticketTags;
  /**
   * Built lazily by entrySet and kept for the life of the instance.
   */
  private Set<Map.Entry<String, Object>> entrySet;

  public TicketMap( @Nonnull TicketVO ticket,
                    @Nonnull Supplier<Set<ReaStepTextVO>> reaStepTextsProvider,
                    @Nonnull Map<String, TicketField> fieldMap,
                    @Nonnull Map<String, TicketAttribute> attributeMap,
                    @Nonnull List<PluggableTicketSearchTag> pluggableSearchTags,
                    @Nonnull List<SearchTagTicketTags.TicketTag> ticketTags )
  {
    this.ticket = ticket;
    this.reaStepTextsProvider = reaStepTextsProvider;
    this.fieldMap = fieldMap;
    this.attributeMap = attributeMap;
    // Keyed by each tag's name; Collectors.toMap throws IllegalStateException if two pluggable
    // tags share a name.
    this.pluggableSearchTagMap = pluggableSearchTags.stream().collect( Collectors.toMap( pst -> pst.getSearchTag().getTag(), pst -> pst ) );
    this.ticketTags = ticketTags;
  }

  @Override
  public @Nullable Object get( Object key )
  {
    // A known field that the ticket does not carry falls through to the attribute and special
    // lookups instead of returning null.
    TicketField field = fieldMap.get( key );
    if( field != null && ticket.hasFieldKey( field ) )
    {
      return ticket.getValue( field );
    }
    TicketAttribute attribute = attributeMap.get( key );
    if( attribute != null && ticket.hasAttributeKey( attribute ) )
    {
      return convertAttributeValueIfNeeded( attribute, ticket.getAttribute( attribute ) );
    }
    // The cast assumes string keys; a key of another type raises ClassCastException.
    return getSpecial( (String)key );
  }

  private @Nullable Object getSpecial( String key )
  {
    switch( key )
    {
      case "bundleslave":
        return SearchTagBundleSlave.valueAsInt( ticket.isSlaveInBundle() );
      case "workflowslave":
        return SearchTagWorkflowSlave.valueAsInt( ticket.isSubTicketInWorkflow() );
      case SearchTagReaStepText.KEY:
        // The supplier is called on every lookup and its result wrapped so callers cannot change
        // it.
        return Collections.unmodifiableSet( reaStepTextsProvider.get() );
      case "tickettags":
        return getTicketTags();
    }
    // Reached only for keys outside the four special names.
    if( pluggableSearchTagMap.containsKey( key ) )
    {
      return pluggableSearchTagMap.get( key ).getValue( ticket );
    }
    // invalid key
    return null;
  }

  private Set<Integer> getTicketTags()
  {
    Set<Integer> tags = new HashSet<>();
    for( SearchTagTicketTags.TicketTag tag : ticketTags )
    {
      // A tag's key is added when its check accepts the ticket; with no matches an empty set, not
      // null, is returned, so "tickettags" is always reported as present.
      if( tag.checkFor( ticket ) )
      {
        tags.add( tag.getKey() );
      }
    }
    return Collections.unmodifiableSet( tags );
  }

  @Override
  public boolean containsKey( Object key )
  {
    TicketField<?> field = fieldMap.get( key );
    if( field != null && ticket.hasFieldKey( field ) )
    {
      return true;
    }
    TicketAttribute<?> attribute = attributeMap.get( key );
    if( attribute != null && ticket.hasAttributeKey( attribute ) )
    {
      return true;
    }
    // A special key counts as present only when its value is not null; pluggable tags are also
    // consulted inside getSpecial.
    Object val = getSpecial( (String)key );
    if( val != null )
    {
      return true;
    }
    PluggableTicketSearchTag<?> pluggableTicketSearchTag = pluggableSearchTagMap.get( key );
    if( pluggableTicketSearchTag != null )
    {
      return pluggableTicketSearchTag.getValue( ticket ) != null;
    }

    // invalid key
    return false;
  }

  @Override
  public Set<Map.Entry<String, Object>> entrySet()
  {
    // Computed once, so the snapshot reflects the ticket as it was at the first call.
    if( entrySet == null )
    {
      HashMap<String, Object> map = new HashMap<>();
      for( TicketField field : fieldMap.values() )
      {
        if( ticket.hasFieldKey( field ) )
        {
          Object value = ticket.getValue( field );
          map.put( field.getKey(), value );
        }
      }
      for( TicketAttribute attribute : attributeMap.values() )
      {
        if( ticket.hasAttributeKey( attribute ) )
        {
          Object attValue = convertAttributeValueIfNeeded( attribute, ticket.getAttribute( attribute ) );
          map.put( attribute.getKey(), attValue );
        }
      }
      // Special and pluggable entries are added after fields and attributes, so on a key clash
      // their values overwrite the earlier ones.
      for( String key : SPECIAL_KEYS )
      {
        Object val = getSpecial( key );
        if( val != null )
        {
          map.put( key, val );
        }
      }
      for( Map.Entry<String, PluggableTicketSearchTag> entry : pluggableSearchTagMap.entrySet() )
      {
        Object val = entry.getValue().getValue( ticket );
        if( val != null )
        {
          map.put( entry.getKey(), val );
        }
      }
      entrySet = Collections.unmodifiableSet( map.entrySet() );
    }
    return entrySet;
  }

  private Object convertAttributeValueIfNeeded( TicketAttribute attribute, Object value )
  {
    // Other attributes, and a null attachments value, are returned unchanged.
    if( attribute == Tickets.ATTRIBUTE_ATTACHMENTS && value != null )
    {
      return TicketAttributeHasAttachments.valueAsInt( (Boolean)value );
    }
    return value;
  }
}
