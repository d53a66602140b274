/*
 * Describes the escalation ticket field: its display text, status icon, and sorting and grouping.
 * The text comes from the ticket's escalation-time attribute and the icon from the name of its
 * escalation-light attribute. Sorting and date-range grouping instead use the target time from the
 * escalation data of a TimelineDataHandler plugin. That handler is looked up on first use and kept
 * in a field for later calls.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationLight;
import com.inet.helpdesk.core.ticketmanager.timeline.TimelineDataHandler;
import com.inet.helpdesk.core.ticketmanager.ui.model.ByDateRangeSortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.SortGroupInformation;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.shared.model.ticket.TicketTimelineInformations;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;

import java.net.URL;
import java.util.Comparator;

/**
 * Definition of the escalation value.
 *
 *
 */
public class TicketFieldDefinitionEscalation extends TicketFieldDefinition
{
  /**
   * Cached handler; it stays null until getHandler first runs.
   */
  private TimelineDataHandler dataHandler = null;

  /**
   * Erzeugt eine neue Instanz
   * 
   * @param prio der Ticketfelddefinition
   */
  public TicketFieldDefinitionEscalation( int prio )
  {
    super( FIELD_GROUPING.TICKET, "escalation", true, true, prio );
  }

  /**
   * Asks the ServerPluginManager only while the field is still null, so a null lookup result is
   * retried on the next call.
   */
  private TimelineDataHandler getHandler()
  {
    if( dataHandler == null )
    {
      ServerPluginManager spm = ServerPluginManager.getInstance();
      dataHandler = spm.getSingleInstance( TimelineDataHandler.class );
    }
    return dataHandler;
  }

  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    // Without an escalation-time attribute there is no display text; otherwise the stored value is
    // formatted as a long date-time.
    Long value = ticket.getAttribute( Tickets.ATTRIBUTE_ESCALATION_TIME );

    if( value == null )
    {
      return null;
    }
    return DateTimeUtils.dateTimeToLongFormat( value );
  }

  private TicketTimelineInformations getEscalationData( TicketVO ticket )
  {
    return getHandler().getEscalationData( ticket.getID() );
  }

  @Override
  public URL getColumnIcon( Integer iconSize )
  {
    if( iconSize <= 16 )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/escalation_blue_16.png" );
    }
    if( iconSize <= 32 )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/escalation_blue_16@2x.png" );
    }
    return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/escalation_blue_16@3x.png" );
  }

  @Override
  public String getValueAsStringForIcon( TicketVO ticket )
  {
    final TicketAttributeEscalationLight.Value attribute = ticket.getAttribute( Tickets.ATTRIBUTE_ESCALATION_LIGHT );
    // The enum constant's name is the value string, so it only gets an image in getIconForValue
    // when the name is green, yellow, red or attention.
    return attribute == null ? null : attribute.name();
  }

  @Override
  public URL getIconForValue( String valueAsString, int size )
  {
    // An empty or unknown value returns no URL.
    if( StringFunctions.isEmpty( valueAsString ) )
    {
      return null;
    }
    if( "green".equals( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/escalation_green_16.gif" );
    }
    if( "yellow".equals( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/escalation_yellow_16.gif" );
    }
    if( "red".equals( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/escalation_red_16.gif" );
    }
    if( "attention".equals( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/escalation_attention.gif" );
    }
    return null;
  }

  @Override
  public SortGroupInformation getSortGroupInformation()
  {
    return new ByDateRangeSortGroupInformation( null )
    {

      @Override
      protected Long getTimeStamp( TicketVO ticket )
      {
        // A ticket without escalation data gets Long.MAX_VALUE, which places it after every dated
        // ticket; the data is fetched from the handler twice per call.
        return getEscalationData( ticket ) == null ? Long.MAX_VALUE : getEscalationData( ticket ).getTargetTime();
      }
    };
  }

  private long getComparableEscalationTargetTime( TicketVO ticket )
  {
    TicketTimelineInformations escalationData = getEscalationData( ticket );
    if( escalationData == null )
    {
      return Long.MAX_VALUE;
    }
    return escalationData.getTargetTime();
  }

  @Override
  public Comparator<TicketVO> getComparator()
  {
    return ( t1, t2 ) -> {
      // Sorts ascending by escalation target time; tickets without escalation data compare as
      // Long.MAX_VALUE and so come last.
      return Long.compare( getComparableEscalationTargetTime( t1 ), getComparableEscalationTargetTime( t2 ) );
    };
  }
}
