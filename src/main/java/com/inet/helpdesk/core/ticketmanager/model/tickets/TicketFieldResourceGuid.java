/*
 * Models a ticket's resource as a group GUID, with its search tag, validation, display text and
 * change-step rules. The search tag offers every resource group, deactivated ones included, as a
 * map from GUID string to display name. Display text is built by walking up the group's parent
 * chain. A change step is written only for an inquiry with no added step of action id 5, or for a
 * ticket whose old status is closed.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets;

import com.inet.annotations.InternalApi;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.usersandgroups.HDFieldDisplayNameProvider;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.search.SearchDataType;
import com.inet.search.SearchTag;
import com.inet.search.tokenizers.GuidTokenizer;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;

import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * The resource id of the ticket as an {@link TicketField}
 */
@InternalApi
public class TicketFieldResourceGuid extends TicketField<GUID> {

  /**
   * The key of the field
   */
  public static final String KEY = "resourceid";

  /**
   * Creates a new instance of this field
   */
  public TicketFieldResourceGuid() {
    // A ticket may have no resource because the default is null, and validateIsValidValue skips
    // the existence check for null.
    super(createSearchTag(), null);
  }

  private static SearchTag createSearchTag() {
    return new SearchTag(KEY, SearchDataType.StringMap, true, GuidTokenizer.INSTANCE, 100,
                         () -> HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(KEY), true) {
      @Override
      public Map<String, String> getMapData() {
        // The map is rebuilt on each call, and Collectors.toMap throws IllegalStateException if
        // two groups give the same GUID string.
        return UserGroupManager.getInstance()
                               .getGroupsIncludingDeactivated(HDUsersAndGroups.RESOURCE)
                               .stream()
                               .collect(Collectors.toMap(ugi -> ugi.getID()
                                                                   .toString(),
                                                         UserGroupInfo::getDisplayName));
      }
    };
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public GUID copyValue(GUID value) {
    return value;
  }

  @Override
  public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave ) {
    // Slave tickets shown to end users take their resource from the master ticket.
    return master;
  }

  @Override
  public String valueToString(GUID resId) {
    UserGroupManager groupManager = UserGroupManager.getInstance();
    UserGroupInfo ressourceGroup = groupManager.getGroup( resId );
    if (ressourceGroup != null)
    {
      String displayName = ressourceGroup.getDisplayName();
      GUID parentID = ressourceGroup.getParentID();

      // prefix the names of all parent groups
      while(parentID != null)
      {
        UserGroupInfo parent = groupManager.getGroup( parentID );
        if( parent == null )
        {
          break;
        }
        // Example: group "Printers" under "Hardware" under "IT" yields "IT \ Hardware \ Printers".
        // If a parent no longer exists, the loop stops and keeps the names gathered so far.
        displayName = parent.getDisplayName() + " \\ " + displayName;
        parentID = parent.getParentID();
      }
      return displayName;
    }
    // An unknown or deleted group yields a translated message rather than null.
    return Tickets.MSG.getMsg("value.deleted");//$NON-NLS-1$
  }

  @Override
  public OperationNewReaStep createStringFieldChangeReaStep( GUID oldFieldValue, GUID newFieldValue,
                                                 MutableReaStepData additionalReaStepData, OperationChangedTicket ticket)
  {
    // Both the inquiry check and the closed-status check read the ticket's state before the
    // change.
    if( ticket.getOldTicket().get().isInquiry() )
    {
      // If the same change already adds a step with action id 5, the resource change gets no step
      // of its own.
      OperationNewReaStep authorizationStep = findAuthorizationStep( ticket );
      if( authorizationStep != null )
      {
        return null;
      }
      return super.createStringFieldChangeReaStep( oldFieldValue, newFieldValue, additionalReaStepData, ticket );
    }
    if( Status.isClosedStatus( ticket.getOldTicket().get().getStatusID() ) )
    {
      return super.createStringFieldChangeReaStep( oldFieldValue, newFieldValue, additionalReaStepData, ticket );
    }

    // Open tickets that are not inquiries get no step for a resource change.
    return null;
  }

  @Nullable
  private OperationNewReaStep findAuthorizationStep( OperationChangedTicket ticket )
  {
    for( OperationNewReaStep step : ticket.getAddedReaSteps() )
    {
      // Each added step must carry the action id attribute, or the intValue call throws
      // NullPointerException.
      if( step.getAttributes().get( ReaStepVO.ATTRIBUTE_ACTION_ID ).intValue() == 5 )
      {
        return step;
      }
    }
    return null;
  }

  /**
   * Returns the id that is used in the REA step table if this attribute is changed
   *
   * @return the id that is used in the REA step table if this attribute is changed
   */
  @Override
  public int getFieldChangeReaStepActionId() {
    return -29;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getLabel() {
    return HDFieldDisplayNameProvider.getStaticTicketFieldDisplayName(getKey());
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void validateIsValidValue(GUID value) {
    super.validateIsValidValue(value);
    if (value != null) {
      // The lookup here uses the recovery-enabled manager, not the plain instance used for display
      // and search.
      UserGroupInfo group = UserGroupManager.getRecoveryEnabledInstance().getGroup(value);

      BasicFieldValidation.throwIfFieldValueDoesNotExist(group, value, getLabel());
    }
  }

}
