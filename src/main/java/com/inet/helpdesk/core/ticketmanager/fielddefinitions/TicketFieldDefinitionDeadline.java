/*
 * Defines the deadline ticket field: its column icon, how supporters edit it as a date stored in
 * epoch milliseconds, and a traffic-light status shown as an icon. getValueAsStringForIcon works
 * out the status as "overdue", "green", "yellow" or "red", or null when the ticket has no
 * deadline. It adds up the working hours of the ticket's resource between a reference time and the
 * deadline, calling getWorkingTime once per day, and getIconForValue turns that string into an
 * image. The reference time is now for open tickets and the latest closing step for all others.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldWorkingHours;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.time.Duration;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.List;
import java.util.Map;

/**
 * {@link TicketFieldDefinition} für das Bearbeitungslimit.
 *
 *
 */
public class TicketFieldDefinitionDeadline extends AbstractTicketFieldDefinitionWithDate
{

  /**
   * Hours of remaining working time at or below which the status turns yellow; it is read on every
   * call and turned into milliseconds in getValueAsStringForIcon, so 2.5 becomes 9,000,000 ms.
   */
  private static final ConfigValue<Double> YELLOW_DEADLINE_THRESHOLD = new ConfigValue<>( HDConfigKeys.TICKET_WARNING_YELLOW_DEADLINE_THRESHOLD );

  /**
   * Hours of remaining working time at or below which the status turns red; yellow can only appear
   * when this value is below the yellow threshold, because the red test catches everything else at
   * or below it.
   */
  private static final ConfigValue<Double> RED_DEADLINE_THRESHOLD = new ConfigValue<>( HDConfigKeys.TICKET_WARNING_RED_DEADLINE_THRESHOLD );

  /**
   * Erzeugt eine neue Instanz
   * 
   * @param prio des Felds
   */
  public TicketFieldDefinitionDeadline( int prio )
  {
    super( Tickets.FIELD_DEADLINE, true, false, prio );
  }

  @Override
  public URL getColumnIcon( Integer iconSize )
  {
    // Picks the image by requested size: up to 16 the base image, up to 32 the double-resolution
    // one, anything larger the triple-resolution one.
    if( iconSize <= 16 )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_deadline_16.png" );
    }
    if( iconSize <= 32 )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_deadline_16@2x.png" );
    }
    return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_deadline_16@3x.png" );
  }

  /**
   * Returns the milliseconds of working time on the calendar day of dateTime that lie between the
   * working-hours start and dateTime, capped at the working-hours end; on the day of limitDateTime
   * counting starts no earlier than limitDateTime. Example with hours 08:00 to 17:00: dateTime
   * 12:00 on a later day gives 4 h, dateTime at the last instant of a day gives the full 9 h, and
   * on the limit's own day with limit 15:00 and dateTime after 17:00 it gives 2 h.
   */
  private long getWorkingTime( LocalTime startTime, LocalTime endTime, LocalDateTime dateTime, LocalDateTime limitDateTime )
  {
    LocalDateTime workingHoursEndDateTime = LocalDateTime.of( dateTime.toLocalDate(), endTime );
    // Only on the reference day is the start moved forward to the reference time, so time that has
    // already passed is not counted.
    if( dateTime.toLocalDate().isEqual( limitDateTime.toLocalDate() ) )
    {
      startTime = limitDateTime.toLocalTime().isAfter( startTime ) ? limitDateTime.toLocalTime() : startTime;
    }
    LocalDateTime workingHoursStartDateTime = LocalDateTime.of( dateTime.toLocalDate(), startTime );

    // Zero when dateTime lies before the possibly moved start, or when the moved start lies after
    // the working-hours end, for example a reference time of 18:00 with hours ending at 17:00.
    if( dateTime.isBefore( workingHoursStartDateTime ) || workingHoursEndDateTime.isBefore( workingHoursStartDateTime ) )
    {
      return 0;
    }
    if( dateTime.isAfter( workingHoursEndDateTime ) )
    {
      // A dateTime past the end of working hours counts the whole remaining range; every day
      // before the deadline day is passed in at its last instant, so those days land here.
      return Duration.between( startTime, endTime ).toMillis();
    }
    else
    {
      return Duration.between( startTime, dateTime ).toMillis();
    }
  }

  @Override
  public FieldEditDefinition getEditDefinition()
  {
    return new FieldEditDefinition()
    {
      @Override
      public boolean isAvailable( List<TicketVO> tickets )
      {
        // Only supporters may edit the deadline; for a null ticket list, availability depends on
        // this check alone.
        if( !HDUsersAndGroups.isSupporter( UserManager.getInstance().getCurrentUserAccount() ) )
        {
          return false;
        }
        if( tickets != null )
        {
          // Each selected ticket is checked against the action with ID -17, and a single non-null
          // result from the checker makes the field unavailable for the whole selection.
          ActionVO action = ActionManager.getInstance().get( -17 );
          for( TicketVO ticket : tickets )
          {
            if( TicketManager.getTicketActionChecker().checkAction( action, ticket, TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket ) ) != null )
            {
              return false;
            }
          }
        }
        return true;
      }

      @Override
      public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
      {
        // A missing key leaves the deadline unchanged and an empty value clears it. Anything else
        // must be epoch milliseconds in decimal, or Long.valueOf throws NumberFormatException.
        String deadlineVal = values.get( getFieldKey() );
        if( deadlineVal != null )
        {
          if( StringFunctions.isEmpty( deadlineVal ) )
          {
            ticketData.put( Tickets.FIELD_DEADLINE, null );
          }
          else
          {
            ticketData.put( Tickets.FIELD_DEADLINE, Long.valueOf( deadlineVal ) );
          }
        }
      }

      @Override
      public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
      {
        // Writes the deadline in the same decimal-millisecond form that updateTicketData parses. A
        // new ticket, or one without a deadline, gets an empty string, which updateTicketData
        // turns back into a cleared deadline.
        if( ticket != null )
        {
          Long deadline = ticket.getDeadline();
          if( deadline == null )
          {
            values.put( getFieldKey(), "" );
          }
          else
          {
            values.put( getFieldKey(), String.valueOf( deadline ) );
          }
        }
        else
        {
          values.put( getFieldKey(), "" );
        }
      }

      @Override
      public String getFieldKey()
      {
        return TicketFieldDefinitionDeadline.this.getKey();
      }

      @Override
      public String getDisplayType()
      {
        return "datevalue";
      }

      @Override
      public String getDisplayName()
      {
        return TicketFieldDefinitionDeadline.this.getDisplayName();
      }
    };
  }

  @Override
  public String getValueAsStringForIcon( TicketVO ticket )
  {
    // A ticket without a deadline gets no status and therefore no icon.
    if( ticket.getDeadline() == null )
    {
      return null;
    }

    long time = System.currentTimeMillis();
    boolean active = Status.isOpenStatus( ticket.getStatusID() );
    // search the latest closing time if the ticket is closed/deleted
    if( !active )
    {
      // Starting at 0 and taking the maximum keeps the end date of the latest step whose action
      // leads to a closed or deleted status; if there is no such step, the reference stays at the
      // epoch start.
      time = 0;
      for( ReaStepVO reaStepVO : TicketManager.getReader().getReaStepsForTicket( ticket.getID(), BundleStepsFilter.WITH_BUNDLE_STEPS ) )
      {
        if( Status.isClosedOrDeletedStatus( ActionManager.getInstance().get( reaStepVO.getActionID() ).getStatusID() ) )
        {
          time = Math.max( time, reaStepVO.getEndDate() );
        }
      }
    }
    // Both times become local date-times in the default zone, so day boundaries and working hours
    // are compared in local time.
    Instant instantTime = Instant.ofEpochMilli( time );
    LocalDateTime dateTime = instantTime.atZone( ZoneId.systemDefault() ).toLocalDateTime();
    Instant instantDeadline = Instant.ofEpochMilli( ticket.getDeadline() );
    LocalDateTime dateTimeDeadline = instantDeadline.atZone( ZoneId.systemDefault() ).toLocalDateTime();

    // A reference time past the deadline means overdue, whatever the working hours.
    if( dateTime.isAfter( dateTimeDeadline ) )
    {
      return "overdue";
    }
    // Without a resource, a known group for it, or working hours that are either set or defaulted,
    // there is nothing to count, so the status is green.
    GUID resId = ticket.getResourceID();
    if( resId == null )
    {
      return "green";
    }
    UserGroupInfo resource = UserGroupManager.getInstance().getGroup( resId );
    if( resource == null )
    {
      return "green";
    }
    ResourceFieldWorkingHours.WorkingHours workingHours = resource.getValue( HDUsersAndGroups.RES_FIELD_WORKING_HOURS );
    if( workingHours == null )
    {
      workingHours = HDUsersAndGroups.RES_FIELD_WORKING_HOURS.getDefaultValue();
      if( workingHours == null )
      {
        return "green";
      }
    }
    // Thresholds are configured in hours, so 1.5 becomes 5,400,000 ms; the cast drops any fraction
    // of a millisecond.
    long yellowThreshold = (long)( YELLOW_DEADLINE_THRESHOLD.get() * 60 * 60 * 1000 ); // millis
    long redThreshold = (long)( RED_DEADLINE_THRESHOLD.get() * 60 * 60 * 1000 ); // millis
    long timeLeftToDeadline = 0;
    // Walks back one calendar day at a time from the deadline, adding each day's working time,
    // until the sum exceeds the yellow threshold or the reference day is reached; the deadline is
    // not before the reference, so the walk gets there. Example with hours 08:00 to 17:00 daily,
    // yellow 4 h, red 1 h, now Monday 15:00 and deadline Tuesday 10:00: Tuesday adds 2 h and
    // Monday adds 2 h (15:00 to 17:00). The total of 4 h is not above 4 h but is above 1 h, so the
    // status is yellow.
    while( true )
    {
      ResourceFieldWorkingHours.HourRange range = workingHours.getHourRange( dateTimeDeadline.getDayOfWeek() );
      long workingTime = 0;
      // A day of the week with no hour range adds nothing but is still walked through.
      if( range != null )
      {
        workingTime = getWorkingTime( range.getStart(), range.getEnd(), dateTimeDeadline, dateTime );
        timeLeftToDeadline += workingTime;
      }
      // Enough working time already lies between this day and the deadline, so earlier days need
      // not be counted.
      if( timeLeftToDeadline > yellowThreshold )
      {
        return "green";
      }
      // On the reference day the sum is final and decides between yellow and red.
      if( dateTime.toLocalDate().isEqual( dateTimeDeadline.toLocalDate() ) )
      {
        if( timeLeftToDeadline <= yellowThreshold && timeLeftToDeadline > redThreshold )
        {
          return "yellow";
        }
        else if( timeLeftToDeadline <= redThreshold )
        {
          return "red";
        }
        else
        {
          return "green";
        }
      }
      // Steps to the previous day at its last instant, so getWorkingTime counts that day up to its
      // working-hours end.
      dateTimeDeadline = LocalDateTime.of( dateTimeDeadline.toLocalDate(), LocalTime.MAX );
      dateTimeDeadline = dateTimeDeadline.minusDays( 1 );
    }
  }

  @Override
  public URL getIconForValue( String valueAsString, int size )
  {
    // Maps the four status strings from getValueAsStringForIcon to images; an empty or unknown
    // value gives no URL.
    if( StringFunctions.isEmpty( valueAsString ) )
    {
      return null;
    }
    if( "green".equals( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/deadline_gruen_16.gif" );
    }
    if( "yellow".equals( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/deadline_yellow_16.gif" );
    }
    if( "red".equals( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/deadline_red_16.gif" );
    }
    if( "overdue".equals( valueAsString ) )
    {
      return getClass().getResource( "/com/inet/helpdesk/images/deadline_bomb_16.gif" );
    }
    return null;
  }
}
