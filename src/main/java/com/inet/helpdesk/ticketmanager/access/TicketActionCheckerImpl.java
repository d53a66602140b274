/*
 * Decides whether the current user may run a ticket action, change ticket fields, bundle tickets,
 * edit reastep text, edit reastep data or create a ticket. Every check returns null when allowed
 * and an ActionCheckError naming the refusal otherwise; invalid input is thrown as an exception
 * instead. Most entry points get a TicketPermissionContext from the shared permission checker,
 * load the ticket through the reader and end in checkAction(ActionVO, TicketVO,
 * TicketPermissionContext). That method runs general checks first, then derives a role for the
 * user on the ticket and applies a switch on the action id. The switch combines role, ticket
 * status, bundle position and the closed-content setting. Action lists come from the action
 * manager plus TicketActionExtensionFactory plugins, so plugin actions pass through the same
 * rules.
 */
package com.inet.helpdesk.ticketmanager.access;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.BundleBehavior;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketActionChecker;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateReaStepTextExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilManager;
import com.inet.helpdesk.core.ticketmanager.fields.itil.ItilVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.ticketmanager.TicketReaderImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.helpdesk.usersandgroups.groups.fields.ResourceFieldSettings;
import com.inet.id.GUID;
import com.inet.mail.api.BaseEmail;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import srv.mail.Mail;

public class TicketActionCheckerImpl implements TicketActionChecker {

  /**
   * Supplies the TicketPermissionContext for a ticket id or ticket object, plus the dispatcher and
   * owner-change answers used by several branches. Nearly every public check goes through it.
   */
  private TicketPermissionCheckerImpl ticketPermissionChecker;

  /**
   * Role of the current user on one ticket, computed by determineUserRole. The value none makes
   * checkAction refuse before any action-specific rule is looked at.
   */
  private enum UserRole {
    none, enduser, dispatcher, supporter, privileged
  }

  /**
   * Reader used to load a ticket with an explicit permission context. The constructor assigns it.
   */
  private TicketReaderImpl readDAO = null;

  /**
   * Bundle behavior, read anew on each checkAktionBuendeln call. It selects which owner-based rule
   * (same email domain, same location or same owner) all tickets of a bundle must share.
   */
  private static final ConfigValue<BundleBehavior> BUNDLE_BEHAVIOR_VALUE = new ConfigValue<>(HDConfigKeys.BUNDLE_BEHAVIOR);

  /**
   * Closed-content setting, read on each check. checkAction names its values C_NONE (0), C_TEXT
   * (1) and C_ALL (2). Most editing actions pass on closed tickets only at C_ALL, while a few
   * text-type branches refuse closed tickets only at C_NONE.
   */
  private static final ConfigValue<Integer> CONTENT_CHANGEABLE = new ConfigValue<>(HDConfigKeys.PROCESSING_CONTENT_CHANGEABLE_WHEN_CLOSED);

  public TicketActionCheckerImpl( TicketReaderImpl readDAO, TicketPermissionCheckerImpl permissionChecker )
  {
    // Neither argument is null-checked, so a missing collaborator only shows up when a check first
    // uses it.
    this.readDAO = readDAO;
    this.ticketPermissionChecker = permissionChecker;
  }

  /**
   * Get all possible actions for a ticket.
   *
   * @param ticketid ticket id
   * @return the possible actions
   */
  @Override
  public List<ActionVO> getAllPossibleActionsForTicket( int ticketid )
  {
    TicketPermissionContext ticketPermissionInfo = ticketPermissionChecker.getTicketPermissionInfo(ticketid );
    // A null context means the ticket could not be resolved for the current user, so an empty list
    // is returned instead of an error.
    if( ticketPermissionInfo == null )
    {
      return Collections.emptyList();
    }
    TicketVO ticket = readDAO.getTicket( ticketid, ticketPermissionInfo );
    ArrayList<ActionVO> possibleActions = new ArrayList<>();
    List<ActionVO> actions = ActionManager.getInstance().getAll(true);
    HDLogger.debug( "Actions available " + actions.size() );
    // Plugin-supplied actions for this ticket are appended, so they are filtered by the same
    // checkAction rules as the built-in ones.
    List<TicketActionExtensionFactory> extensionFactories = ServerPluginManager.getInstance().get( TicketActionExtensionFactory.class );
    for( TicketActionExtensionFactory ticketActionExtensionFactory : extensionFactories )
    {
      List<ActionVO> result = ticketActionExtensionFactory.additionalActionsForTicket(ticket);
      actions.addAll(result);
    }
    // This role only feeds the debug message for refused actions; checkAction derives the role
    // again for its own decision.
    UserRole userrole = determineUserRole( ticket, ticketPermissionInfo );
    for( ActionVO actionVO : actions )
    {
      // An action is offered exactly when checkAction returns no error. The error itself is
      // dropped, so the result says nothing about why other actions were left out.
      if( checkAction( actionVO, ticket, ticketPermissionInfo ) == null )
      {
        HDLogger.debug( "Action Add: " + actionVO.getDisplayValue() + " internal: " + actionVO.isInternal() + " hidden: " + actionVO.isHidden() + " deleted: "
            + actionVO.isDeleted() );
        possibleActions.add( actionVO );
      }
      else
      {
        HDLogger.debug( "Action not available: " + actionVO.getDisplayValue() + " " + userrole );
      }
    }

    return possibleActions;
  }

  /**
   * Check whether the ticket with the given id may execute the given action.
   *
   * @param action an action
   * @param ticketid the ticket id of the ticket
   * @param ticketPermissionInfo Berechtigungen
   * @return null , falls action zulässig; andernfalls error
   * @throws IllegalArgumentException wenn das Ticket nicht existiert
   */
  public ActionCheckError checkAction( ActionVO action, int ticketid, TicketPermissionContext ticketPermissionInfo )
  {
    // A null ticket is thrown as IllegalArgumentException here, unlike the TicketVO overload,
    // which never sees a missing ticket.
    TicketVO ticket = readDAO.getTicket( ticketid, ticketPermissionInfo );
    if( ticket == null )
    {
      throw new IllegalArgumentException( "Ticket does not exists: " + ticketid );
    }
    return checkAction( action, ticket, ticketPermissionInfo );
  }

  /**
   * Legt einen ActionCheckError für den Fall an, dass die Ticket-Einstellungen die Aktion nicht zulassen.
   */
  private ActionCheckError createTicketSettingMismatchError( String messageKey, Object... params )
  {
    // Each helper resolves its message key through Tickets.MSG with the given params filled in, so
    // callers pass a key and values, not finished text.
    return ActionCheckError.createForTicketSettingMismatch( Tickets.MSG.getMsg( messageKey, params ) );
  }

  /**
   * Legt einen ActionCheckError mit dem Fehlertyp {@link ActionCheckError.ErrorType#ACCESS_DENIED} an.
   */
  private ActionCheckError createAccessDeniedError( String messageKey, Object... params )
  {
    return ActionCheckError.createForAccessDenied( Tickets.MSG.getMsg( messageKey, params ) );
  }

  /**
   * Legt einen ActionCheckError mit dem Fehlertyp {@link ActionCheckError.ErrorType#ACCESS_DENIED} an für den Fall, dass eine bestimmte Aktion für einen Endanwender nicht erlaubt
   * ist.
   *
   * @param actionName Name der Aktion
   */
  private ActionCheckError createAccessDeniedErrorActionNotForUser( String actionName )
  {
    return createAccessDeniedError( "actionchecker.actionNotForEnduser", actionName );
  }

  /**
   * Legt einen ActionCheckError mit dem Fehlertyp {@link ActionCheckError.ErrorType#ACCESS_DENIED} an für den Fall, dass ein Ticket, welches Sachbearbeitertickets symbolisiert,
   * nicht bearbeitet werden darf.
   *
   * @param ticketid die BunID des betroffenen Tickets
   */
  private ActionCheckError createAccessDeniedErrorNotModifyInquiry( Integer ticketid )
  {
    return createAccessDeniedError( "actionchecker.notModifyInquiry", ticketid );
  }

  /**
   * Legt einen ActionCheckError mit dem Fehlertyp {@link ActionCheckError.ErrorType#ILLEGAL_TICKET_STATE} an.
   */
  private ActionCheckError createIllegalTicketStateError( String messageKey, Object... params )
  {
    return ActionCheckError.createForIllegalTicketState( Tickets.MSG.getMsg( messageKey, params ) );
  }

  /**
   * Legt einen ActionCheckError mit dem Fehlertyp {@link ActionCheckError.ErrorType#ILLEGAL_TICKET_STATE} an für den Fall, dass die Aktion auf dem Ticket nur zulässig ist, wenn das
   * Ticket <b>offen</b> ist.
   *
   * @param ticketid die BunID des betroffenen Tickets
   */
  private ActionCheckError createIllegalTicketStateErrorForTicketNotOpen( Integer ticketid )
  {
    return createIllegalTicketStateError( "actionchecker.ticketNotOpen", ticketid );
  }

  /**
   * Legt einen ActionCheckError mit dem Fehlertyp {@link ActionCheckError.ErrorType#ILLEGAL_TICKET_STATE} an für den Fall, dass die Aktion auf dem Ticket nur zulässig ist, wenn das
   * Ticket <b>nicht</b> als Slave innerhalb eines Bündels geführt wird.
   *
   * @param ticketid die BunID des betroffenen Tickets
   * @param actionName Name der Aktion
   */
  private ActionCheckError createIllegalTicketStateErrorTicketMustNotBeSlave( String actionName, Integer ticketid )
  {
    return createIllegalTicketStateError( "actionchecker.ticketMustNotBeSlave", actionName, ticketid );
  }

  /**
   * Check whether the ticket with the given id may execute the given action.
   *
   * @param action an action
   * @param ticket das ticket, für das die Prüfung durchgeführt werden soll
   * @param ticketPermissionInfo Berechtigungen
   *
   * @return null , falls action zulässig; andernfalls error
   */
  @SuppressWarnings( "deprecation" )
  @Override
  public ActionCheckError checkAction( ActionVO action, @Nonnull TicketVO ticket, TicketPermissionContext ticketPermissionInfo )
  {
    // The id is read first because the ticket is @Nonnull and most error messages below include
    // it.
    int ticketid = ticket.getID();
    // allgemeine Prüfungen
    if( action == null )
    {
      // A null action is reported before login is checked, so even an anonymous caller gets this
      // argument error.
      return ActionCheckError.createForIllegalArgument( Tickets.MSG.getMsg( "error.actionNotSpecified" ) );
    }

    if( ticketPermissionInfo == null )
    {
      // A missing context is reported with the ticket-does-not-exist message as an
      // illegal-argument error, not as an access error.
      return ActionCheckError.createForIllegalArgument( Tickets.MSG.getMsg( "error.ticketDoesNotExist", ticketid ) );
    }

    if( UserManager.getInstance().getCurrentUserAccount() == null )
    {
      return ActionCheckError.createForNotLoggedIn( "Login required" );
    }

    final String actionName = action.getDisplayValue();

    // Deleted actions are refused before any plugin precondition or user permission is consulted.
    if( action.isDeleted() )
    {
      return createTicketSettingMismatchError( "actionchecker.actionIsDeleted", actionName );
    }

    // do error check from plugins
    String result = null;
    // Each plugin may veto with a message. The first non-null message is returned as an
    // illegal-ticket-state error, and later plugins are not asked.
    List<TicketActionExtensionFactory> extensionFactories = ServerPluginManager.getInstance().get( TicketActionExtensionFactory.class );
    for (TicketActionExtensionFactory ticketActionExtensionFactory : extensionFactories) {
      result = ticketActionExtensionFactory.checkActionPreconditions(ticket, action, ticketPermissionInfo);
      if (result != null)
      {
        // TODO which ErrorType to use?
        return ActionCheckError.createForIllegalTicketState(result);
      }
    }
    // Per-user permission for the action id comes before the role logic. A user without it gets
    // the same access error whatever the ticket state is.
    if( !checkCurrentUserHasPermissionToExecuteAction( action.getId() ) )
    {
      return createAccessDeniedError( "actionchecker.userHasNoPermissionForAction", actionName );
    }

    // Role none means the context grants no read-write access of any kind and the user is not the
    // privileged account, so no action-specific rule is evaluated.
    UserRole userrole = determineUserRole( ticket, ticketPermissionInfo );
    if( userrole == UserRole.none )
    {
      return createAccessDeniedError( "actionchecker.ticketNoWriteAccess", ticketid );
    }

    // The setting is read once, so every branch in this call sees the same value.
    int contentChangeable = CONTENT_CHANGEABLE.get();
    // C_NONE keeps closed tickets locked for every branch. C_ALL lets the editing branches pass on
    // closed but not deleted tickets. C_TEXT only unlocks the branches that compare against
    // C_NONE.
    final int C_NONE = 0;
    final int C_TEXT = 1;
    final int C_ALL = 2;

    // aktionsspezifische Prüfungen abhängig von der Rolle des aktuellen Benutzers
    actionSwitch:
    switch( action.getId() )
    {
    // The labelled switch lets an inner role switch end the whole check with break actionSwitch,
    // which skips any state checks after that inner switch. Ids -36, -34 and -19 only require the
    // ticketprocess plugin to be loaded and apply no role or state rule.
    case -36:
    case -34:
    case -19:
      if( !ServerPluginManager.getInstance().isPluginLoaded( "ticketprocess" ) )
      {
        return ActionCheckError.createForTicketSettingMismatch( String.format( "The action %s cannot be used without Process plugin", action.getDisplayValue() ) );
      }
      break;

    // Staff roles pass unless the ticket is deleted; a closed but not deleted ticket is accepted.
    // End users are refused.
    case -35:
      switch( userrole )
      {
      case privileged:
      case dispatcher:
      case supporter:
        if( checkTicketIsDeleted( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        break;

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
      }
      break;

    // Only end users are refused; every other role passes without any ticket-state check.
    case -33:
      switch( userrole )
      {
      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
      }
      break;

    // Privileged users and supporters may not act on a bundle slave, dispatchers skip that test,
    // and end users are refused. Every role that gets past this is then refused on a deleted
    // ticket, and on a closed ticket unless the setting is C_ALL. For example, a supporter on a
    // closed ticket is refused at setting 1 and allowed at setting 2.
    case -31:
      switch( userrole )
      {
      case privileged:
      case supporter:
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
        }
        break;
      case dispatcher:
        break;
      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }
      if( checkTicketIsDeleted( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      // Deleted tickets were refused just above, so this test only catches closed statuses.
      if( checkTicketIsClosed( ticket ) && (contentChangeable != C_ALL) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      break;

    // Same role and state rules as -31.
    case -30:
      switch( userrole )
      {
      case privileged:
      case supporter:
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
        }
        break;
      case dispatcher:
        break;
      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }
      if( checkTicketIsDeleted( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      if( checkTicketIsClosed( ticket ) && (contentChangeable != C_ALL) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      break;

    // Same role and state rules as -31.
    case -29:
      switch( userrole )
      {
      case privileged:
      case supporter:
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
        }
        break;
      case dispatcher:
        break;
      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }
      if( checkTicketIsDeleted( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      if( checkTicketIsClosed( ticket ) && (contentChangeable != C_ALL) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      break;

    // Ids -28, -27 and -26 share the role and state rules of -31.
    case -28:
    case -27:
    case -26:
      switch( userrole )
      {
      case privileged:
      case supporter:
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
        }
        break;
      case dispatcher:
        break;
      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }
      if( checkTicketIsDeleted( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      if( checkTicketIsClosed( ticket ) && (contentChangeable != C_ALL) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      break;

    case -25:
      // This slave test runs before the role switch, so it refuses every role, end users included.
      if( ticket.isSlaveInBundle() )
      {
        return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
      }
      switch( userrole )
      {
      case privileged:
      case supporter:
        // At least one of the two attributes ATTRIBUTE_WIEDERVORLAGEDATE and
        // ATTRIBUTE_TERMINVEREINBARUNG must be set. With both null this error wins even if the
        // ticket is also not open.
        if( (ticket.getAttribute( Tickets.ATTRIBUTE_WIEDERVORLAGEDATE ) == null) && (ticket.getAttribute( Tickets.ATTRIBUTE_TERMINVEREINBARUNG ) == null) )
        {
          return createIllegalTicketStateError( "actionchecker.terminEntfernenOnlyIfTermin", ticketid );
        }

        if( !checkTicketIsOpen( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        break;

      case dispatcher:
        // Dispatchers are refused with the inquiry message, even though they passed the slave test
        // above.
        return createAccessDeniedErrorNotModifyInquiry( ticketid );

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        return createAccessDeniedError( "actionchecker.ticketNoWriteAccess", ticketid );
      }
      break;

    // Only the privileged account may run this id; no ticket-state rule applies.
    case -24:
      switch( userrole )
      {
      case privileged:
        break;

      default:
        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
      }
      break;

    // Ids -23, -11 and -9 are reserved for the privileged account and need no particular ticket
    // state.
    case -23:
    case -11:
    case -9:
      switch( userrole )
      {
      case privileged:
        break;

      default:
        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
      }
      break;

    // Staff are refused on closed or deleted tickets only at C_NONE. At C_TEXT or C_ALL even a
    // deleted ticket passes this branch.
    case -22:
      switch( userrole )
      {
      case privileged:
      case dispatcher:
      case supporter:
        if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) && (contentChangeable == C_NONE) )
        {
          return createIllegalTicketStateError( "actionchecker.ticketAlreadyClosedOrDeleted", ticketid );
        }
        break;

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
      }
      break;

    // Staff are blocked on closed tickets only at C_NONE. End users are blocked on any closed or
    // deleted ticket whatever the setting is.
    case -21:
      switch( userrole )
      {
      case privileged:
      case dispatcher:
      case supporter:
        if( checkTicketIsClosed( ticket ) && (contentChangeable == C_NONE) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        break;

      case enduser:
        if( checkTicketIsClosed( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        break;

      default:
      }
      break;

    case -20:
      // Bundle slaves are refused for every role before the role switch. Staff additionally need
      // an open status, and end users are refused.
      if( ticket.isSlaveInBundle() )
      {
        return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
      }
      switch( userrole )
      {
      case privileged:
      case dispatcher:
      case supporter:
        if( !checkTicketIsOpen( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        break;

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
      }
      break;

    // No role or state rule; anything that passed the general checks above is allowed.
    case -18:
      break;

    // Same role and state rules as -31.
    case -17:
      switch( userrole )
      {
      case privileged:
      case supporter:
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
        }
        break;
      case dispatcher:
        break;
      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }
      if( checkTicketIsDeleted( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      if( checkTicketIsClosed( ticket ) && (contentChangeable != C_ALL) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      break;

    // Privileged account only. The ticket must not be an inquiry and must be open. If it has a
    // resource, that resource group must exist and one of the four settings values tested below
    // must be set. A ticket without a resource skips the resource test.
    case -16:
      switch( userrole )
      {
      case privileged:
      {
        if( ticket.isInquiry() )
        {
          return createAccessDeniedErrorNotModifyInquiry( ticketid );
        }

        if( !checkTicketIsOpen( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }

        GUID resourceID = ticket.getResourceID();
        if( resourceID != null )
        {
          final UserGroupInfo ressourceGroup = UserGroupManager.getInstance().getGroup( resourceID );
          if( ressourceGroup == null )
          {
            return createIllegalTicketStateError( "actionchecker.noResourceForTicket", ticketid );
          }
          // The mask is passed on as read; ResourceFieldSettings.isSet decides how each of the
          // values 8, 40, 16 and 48 is tested against it.
          final Integer resSettingsBitMask = ressourceGroup.getValue( HDUsersAndGroups.RES_FIELD_SETTINGS );
          // the resource must have a timer setting for escalation
          if( !ResourceFieldSettings.isSet( resSettingsBitMask, 8 )
              && !ResourceFieldSettings.isSet( resSettingsBitMask, 40 )
              && !ResourceFieldSettings.isSet( resSettingsBitMask, 16 )
              && !ResourceFieldSettings.isSet( resSettingsBitMask, 48 ) )
          {
            return createTicketSettingMismatchError( "actionchecker.noStopuhrInResource", ressourceGroup.getDisplayName(), ticketid );
          }
        }

      }
      break;

      default:
        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
      }
      break;

    case -15:
    {
      // Same role and state rules as -31, plus the ITIL id the ticket currently has must be usable
      // by the current user.
      switch( userrole )
      {
      case privileged:
      case supporter:
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
        }
        break;
      case dispatcher:
        break;
      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }
      if( checkTicketIsDeleted( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      if( checkTicketIsClosed( ticket ) && (contentChangeable != C_ALL) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      // Only the current ITIL id is copied, so checkITILChange judges the ticket's present value.
      // A null id passes because checkITILChange ignores null.
      MutableTicketData data = new MutableTicketData();
      data.put( Tickets.FIELD_ITIL_ID, ticket.getValue( Tickets.FIELD_ITIL_ID ) );
      ActionCheckError changeNotAllowed = checkITILChange( data );
      if( changeNotAllowed != null )
      {
        return changeNotAllowed;
      }
      break;
    }

    case -14:
      switch( userrole )
      {
      case privileged:
        break;

      default:
        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
      }
      break;

    // Privileged users and supporters need an open ticket that is a bundle master. Dispatchers get
    // the inquiry error, and end users are refused.
    case -13:
      switch( userrole )
      {
      case privileged:
      case supporter:
        if( !checkTicketIsOpen( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        if( !ticket.isMasterInBundle() )
        {
          return createIllegalTicketStateError( "actionchecker.ticketNotMaster", ticketid );
        }
        break;

      case dispatcher:
        return createAccessDeniedErrorNotModifyInquiry( ticketid );

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
      }
      break;

    case -12:
      // Deleted tickets are refused for every role before the role switch. Privileged users and
      // end users pass the role step, while dispatchers and supporters pass only as ticket owner.
      if( Status.isDeletedStatus( ticket.getStatusID() ) )
      {
        return createAccessDeniedError( "actionchecker.ticketAlreadyDeleted", ticketid );
      }
      switch( userrole )
      {
      case privileged:
      case enduser:
        break;

      case dispatcher:
      case supporter:
        if( !ticketPermissionInfo.isTicketOwner() )
        {
          return createAccessDeniedError( "actionchecker.onlyEnduserComment", ticketid );
        }
        break;

      default:
        break actionSwitch;
      }
      // Only closed tickets face the rest. Statuses 360 to 364 are always refused, and 365 to 369
      // need dispatcher rights. Every closed ticket is refused once its reactivation period has
      // run out.
      if( Status.isClosedStatus( ticket.getStatusID() ) )
      {
        if( ticket.getStatusID() >= 360 && ticket.getStatusID() <= 364 )
        {
          return createIllegalTicketStateError( "actionchecker.noReactivateOnClosedTicket", ticketid );
        }
        if( ticket.getStatusID() >= 365 && ticket.getStatusID() <= 369 )
        {
          if( !ticketPermissionChecker.isDispatcher() )
          {
            return createAccessDeniedError( "actionchecker.reactivateOnClosedTicketAsDispatcher", ticketid );
          }
        }

        // The current time is used, so the same closed ticket can pass today and be refused later.
        if( isReactivationTimeExpired( ticket, System.currentTimeMillis() ) )
        {
          return createIllegalTicketStateError( "actionchecker.noCommentOnClosedTicketAnymore", ticketid );
        }
      }
      break;

    case -10:
      // The privileged account and dispatchers pass the role step directly. A supporter needs a
      // resource on the ticket and the permission checker's approval to change the owner. End
      // users are refused. Afterwards deleted tickets are refused, and closed ones unless the
      // setting is C_ALL.
      switch( userrole )
      {
      case privileged:
      case dispatcher:
        break;

      // Sachbearbeiter darf den Benutzer nur ändern, wenn die Ressource es erlaubt:
      case supporter:
      {
        GUID resourceID = ticket.getResourceID();
        if( resourceID != null )
        {
          if( !ticketPermissionChecker.checkCanChangeOwnerInTicket( ticketid ) )
          {
            return createTicketSettingMismatchError( "actionchecker.noUserChangeInResource", ticketid );
          }
        }
        else
        {
          return createIllegalTicketStateError( "actionchecker.noResourceForTicket", ticketid );
        }
        break;
      }
      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }
      if( checkTicketIsDeleted( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      if( checkTicketIsClosed( ticket ) && (contentChangeable != C_ALL) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      break;

    case -8:
      // Refused for every role that reaches this point, the privileged account included.
      return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );

    case -7:
    {
      // Staff need an open ticket first and configured SMTP second, so a closed ticket reports the
      // state error even when mail is unconfigured.
      switch( userrole )
      {
      case privileged:
      case dispatcher:
      case supporter:
        if( !checkTicketIsOpen( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        if( !BaseEmail.isSmtpConfigured() )
        {
          return createTicketSettingMismatchError( "actionchecker.noSmtpHostConfigured" );
        }
        break;

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );
      default:
      }
    }
    break;

    // Same rules as -21: staff are blocked on closed tickets only at C_NONE, and end users are
    // blocked on any closed ticket.
    case -6:
      switch( userrole )
      {
      case privileged:
      case dispatcher:
      case supporter:
        if( checkTicketIsClosed( ticket ) && (contentChangeable == C_NONE) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        break;

      case enduser:
        if( checkTicketIsClosed( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        break;

      default:
      }
      break;

    // Privileged account only, on an open ticket that is not an inquiry.
    case -5:
      switch( userrole )
      {
      case privileged:
        if( ticket.isInquiry() )
        {
          return createAccessDeniedErrorNotModifyInquiry( ticketid );
        }
        if( !checkTicketIsOpen( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        break;

      default:
        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
      }
      break;

    // The privileged account (on non-inquiries) and supporters continue to the shared tests;
    // dispatchers get the inquiry error. The ticket must then be open and not a bundle slave.
    case -3:
      switch( userrole )
      {
      case privileged:
        if( ticket.isInquiry() )
        {
          return createAccessDeniedErrorNotModifyInquiry( ticketid );
        }
        break;

      case dispatcher:
        return createAccessDeniedErrorNotModifyInquiry( ticketid );

      case supporter:
        break;

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }

      if( !checkTicketIsOpen( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      if( ticket.isSlaveInBundle() )
      {
        return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
      }
      break;

    case -2:
      // The privileged account and dispatchers skip the 365 to 369 rule, while supporters and end
      // users need dispatcher rights for those statuses. Every role then needs a closed or deleted
      // ticket whose status is outside 360 to 364. For example, status 362 is refused even for the
      // privileged account.
      switch( userrole )
      {
      case privileged:
      case dispatcher:
        break;
      case supporter:
      case enduser:
        if( ticket.getStatusID() >= 365 && ticket.getStatusID() <= 369 )
        {
          if( !ticketPermissionChecker.isDispatcher() )
          {
            return createAccessDeniedError( "actionchecker.reactivateOnClosedTicketAsDispatcher", ticketid );
          }
        }
        break;
      default:
        break actionSwitch;
      }
      if( !Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
      {
        return createIllegalTicketStateError( "actionchecker.ticketMustBeClosedOrDeleted", ticketid );
      }
      if( ticket.getStatusID() >= 360 && ticket.getStatusID() <= 364 )
      {
        return createIllegalTicketStateError( "actionchecker.noReactivateOnClosedTicket", ticketid );
      }
      break;

    case -1:
      // The privileged account and supporters need an open ticket that is not a bundle slave;
      // dispatchers and end users are refused. checkAktionBuendeln applies this id to the master
      // and to each slave.
      switch( userrole )
      {
      case privileged:
      case supporter:
        if( !checkTicketIsOpen( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
        }
        break;

      case dispatcher:
        return createAccessDeniedErrorNotModifyInquiry( ticketid );

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
      }
      break;

    // Same role split as -3, but the ticket only has to be open; bundle slaves are not refused
    // here.
    case 1:
      switch( userrole )
      {
      case privileged:
        if( ticket.isInquiry() )
        {
          return createAccessDeniedErrorNotModifyInquiry( ticketid );
        }
        break;

      case dispatcher:
        return createAccessDeniedErrorNotModifyInquiry( ticketid );

      case supporter:
        break;

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }

      if( !checkTicketIsOpen( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      break;

    case 2:
      // Closed or deleted tickets are refused for every role. The privileged account, supporters
      // and end users are also refused on bundle slaves, and end users additionally on bundle
      // masters; dispatchers skip both bundle tests.
      switch( userrole )
      {
      case privileged:
      case supporter:
        if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
        {
          return createIllegalTicketStateError( "actionchecker.ticketAlreadyClosedOrDeleted", ticketid );
        }
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateError( "actionchecker.slavesCanNotBeClosedOrDeleted" );
        }
        break;

      case dispatcher:
        if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
        {
          return createIllegalTicketStateError( "actionchecker.ticketAlreadyClosedOrDeleted", ticketid );
        }
        break;

      case enduser:
        if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
        {
          return createIllegalTicketStateError( "actionchecker.ticketAlreadyClosedOrDeleted", ticketid );
        }
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateError( "actionchecker.slavesCanNotBeClosedOrDeleted" );
        }
        if( ticket.isMasterInBundle() )
        {
          return createAccessDeniedError( "actionchecker.endusersNotCloseOrDeleteTicketInBundles" );
        }
        break;

      default:
      }
      break;

    // Same role and state rules as -31.
    case 3:
      switch( userrole )
      {
      case privileged:
      case supporter:
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
        }
        break;
      case dispatcher:
        break;
      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }
      if( checkTicketIsDeleted( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      if( checkTicketIsClosed( ticket ) && (contentChangeable != C_ALL) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      break;

    // Only the privileged account may run this id; no ticket-state rule applies.
    case 4:
      switch( userrole )
      {
      case privileged:
        break;

      default:
        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
      }
      break;

    case 5:
      // The privileged account and supporters need an open inquiry and dispatcher rights.
      // Dispatchers need only an open ticket, and end users are refused.
      switch( userrole )
      {
      case privileged:
      case supporter:
        if( !checkTicketIsOpen( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        if( !ticket.isInquiry() )
        {
          return createIllegalTicketStateError( "actionchecker.ticketNotAnInquiry", ticketid );
        }
        if( !ticketPermissionChecker.isDispatcher() )
        {
          return createAccessDeniedError( "actionchecker.authorizeAsDispatcher", ticketid );
        }
        break;

      case dispatcher:
        if( !checkTicketIsOpen( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        break;

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
      }
      break;

    case 6:
      // Privileged account only, on an open ticket that is neither an inquiry nor a bundle slave.
      switch( userrole )
      {
      case privileged:
      {
        if( ticket.isInquiry() )
        {
          return createAccessDeniedErrorNotModifyInquiry( ticketid );
        }

        if( !checkTicketIsOpen( ticket ) )
        {
          return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
        }
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
        }
      }
      break;

      default:
        return createAccessDeniedError( "actionchecker.onlyPrivilegedExecuteAction", ticketid );
      }
      break;

    case 7:
      // Supporters face extra tests before falling through to the privileged rules. Their resource
      // must allow the value 1 setting, and statuses 365 to 369 or inquiries need dispatcher
      // rights. Dispatchers skip the slave test but share the status tests after the switch. End
      // users run their own list and leave through the label.
      switch( userrole )
      {
      case supporter:
      {
        GUID resID = ticket.getResourceID();
        if( resID != null )
        {
          UserGroupInfo res = UserGroupManager.getInstance().getGroup( ticket.getResourceID() );
          // When the resource group cannot be found, the resource setting does not refuse the
          // action.
          if( res != null && !ResourceFieldSettings.isSet( res.getValue( HDUsersAndGroups.RES_FIELD_SETTINGS ), 1 ) )
          {
            return createTicketSettingMismatchError( "actionchecker.resourceDeleteTicketDisabledInConfig" );
          }
        }
        if( (ticket.getStatusID() >= 365 && ticket.getStatusID() <= 369 || ticket.isInquiry()) && !ticketPermissionChecker.isDispatcher() )
        {
          return createAccessDeniedError( "actionchecker.reactivateOnClosedTicketAsDispatcher", ticketid );
        }
      }
      //$FALL-THROUGH$
      case privileged:
        // Reached by the privileged account and, through the fall-through, by supporters who
        // passed the tests above.
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateError( "actionchecker.slavesCanNotBeClosedOrDeleted" );
        }
        break;

      case dispatcher:
        break;

      case enduser:
        if( Status.isClosedOrDeletedStatus( ticket.getStatusID() ) )
        {
          return createIllegalTicketStateError( "actionchecker.ticketAlreadyClosedOrDeleted", ticketid );
        }
        if( ticket.isSlaveInBundle() )
        {
          return createIllegalTicketStateError( "actionchecker.slavesCanNotBeClosedOrDeleted" );
        }
        if( ticket.isMasterInBundle() )
        {
          return createIllegalTicketStateError( "actionchecker.endusersNotCloseOrDeleteTicketInBundles" );
        }
        // End users are refused on every status from 360 to 369, wider than the 360 to 364 range
        // applied to staff below.
        if( ticket.getStatusID() >= 360 && ticket.getStatusID() <= 369 )
        {
          return createAccessDeniedError( "actionchecker.reactivateOnClosedTicketAsDispatcher", ticketid );
        }
        // Leaving through the label skips the shared tests below; the end-user tests above already
        // refuse deleted tickets and statuses 360 to 364.
        break actionSwitch;

      default:
        break actionSwitch;
      }
      // Reached by the privileged account, supporters and dispatchers.
      if( Status.isDeletedStatus( ticket.getStatusID() ) )
      {
        return createIllegalTicketStateError( "actionchecker.ticketAlreadyDeleted", ticketid );
      }
      if( ticket.getStatusID() >= 360 && ticket.getStatusID() <= 364 )
      {
        return createIllegalTicketStateError( "actionchecker.noReactivateOnClosedTicket", ticketid );
      }
      break;

    // Same role split and state rules as -3: an open ticket that is not a bundle slave.
    case 8:
      switch( userrole )
      {
      case privileged:
        if( ticket.isInquiry() )
        {
          return createAccessDeniedErrorNotModifyInquiry( ticketid );
        }
        break;

      case dispatcher:
        return createAccessDeniedErrorNotModifyInquiry( ticketid );

      case supporter:
        break;

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }

      if( !checkTicketIsOpen( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      if( ticket.isSlaveInBundle() )
      {
        return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
      }
      break;

    // Same rules as id 1: staff continue and the ticket must be open.
    case 9:
      switch( userrole )
      {
      case privileged:
        if( ticket.isInquiry() )
        {
          return createAccessDeniedErrorNotModifyInquiry( ticketid );
        }
        break;

      case dispatcher:
        return createAccessDeniedErrorNotModifyInquiry( ticketid );

      case supporter:
        break;

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }

      if( !checkTicketIsOpen( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }
      break;

    case 10:
      // Bundle slaves are refused for every role before the role switch; the rest follows id 9.
      if( ticket.isSlaveInBundle() )
      {
        return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
      }
      switch( userrole )
      {
      case privileged:
        if( ticket.isInquiry() )
        {
          return createAccessDeniedErrorNotModifyInquiry( ticketid );
        }
        break;

      case dispatcher:
        return createAccessDeniedErrorNotModifyInquiry( ticketid );

      case supporter:
        break;

      case enduser:
        return createAccessDeniedErrorActionNotForUser( actionName );

      default:
        break actionSwitch;
      }

      if( !checkTicketIsOpen( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }

      break;

    // alle übrigen Aktionen
    default:
      // Ids not listed above. The privileged account and dispatchers may not run a non-negative id
      // on an inquiry. End users may run ids up to 10 and skip all state tests below, so an end
      // user is refused for id 11 and passes for id -40.
      switch( userrole )
      {
      case privileged:
      case dispatcher:
        if( action.getId() >= 0 && ticket.isInquiry() )
        {
          return createAccessDeniedErrorNotModifyInquiry( ticketid );
        }
        break;

      case supporter:
        break;

      case enduser:
        if( action.getId() > 10 )
        {
          return createAccessDeniedErrorActionNotForUser( actionName );
        }
        break actionSwitch;

      default:
        break actionSwitch;
      }

      // Negative ids skip the open-status requirement.
      if( action.getId() >= 0 && !checkTicketIsOpen( ticket ) )
      {
        return createIllegalTicketStateErrorForTicketNotOpen( ticketid );
      }

      if( ticket.isSlaveInBundle() )
      {
        // On a bundle slave, an action passes only when it is not internal and its follow-up
        // status is -100, or lies from 101 up to below Status.CLOSED_MIN other than 150. For
        // example, 100 and 150 are refused, while 120 passes if CLOSED_MIN is above 120.
        int folgeStatus = action.getStatusID();

        if( action.isInternal() || ((folgeStatus <= 100 && folgeStatus != -100) || folgeStatus >= Status.CLOSED_MIN || folgeStatus == 150) )
        {
          return createIllegalTicketStateErrorTicketMustNotBeSlave( actionName, ticketid );
        }
      }
    }
    // Null signals that the action is allowed.
    return null;
  }

  /**
   * Gibt die UserRole des aktuellen Benutzers für das Ticket zurück.
   *
   * @param ticket das Ticket
   * @param ticketPermissionContext Berechtigungen
   * @return die UserRole des aktuellen Benutzers
   */
  private UserRole determineUserRole( TicketVO ticket, TicketPermissionContext ticketPermissionContext )
  {
    UserRole ret = UserRole.none;
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    // The privileged account wins regardless of what the context grants.
    if( account != null && Objects.equals( UserManager.PRIVILEGED_ACCOUNT_ID, account.getID() ) )
    {
      ret = UserRole.privileged;
    }
    else
    {
      // Roles are tried in the order dispatcher, supporter, end user, and the first match wins.
      // Dispatcher access counts only on inquiries. For example, a user with both resource and
      // end-user read-write access on a normal ticket becomes supporter.
      if( (ticket.isInquiry())
          && (ticketPermissionContext.getDispatcherAccess() == TicketPermissionContext.TicketAccess.READWRITE) )
      {
        ret = UserRole.dispatcher;
      }
      else
      {
        if( ticketPermissionContext.getResourceAccess() == TicketPermissionContext.TicketAccess.READWRITE )
        {
          ret = UserRole.supporter;
        }
        else
        {
          // Endbenutzer-Level 1:
          if( ticketPermissionContext.getEnduserAccess() == TicketPermissionContext.TicketAccess.READWRITE )
          {
            ret = UserRole.enduser;
          }
        }
      }
    }
    // Stays none when the user is not privileged and no read-write access applies.
    return ret;
  }

  /**
   * Check whether the ticket with the given id may execute the given action.
   *
   * @param action zu prüfende action
   * @param ticketid the ticket id to check
   * @return {@link ActionCheckError}
   */
  @Override
  public ActionCheckError checkAction( ActionVO action, int ticketid )
  {
    // The context is resolved for the current user before delegating to the overload that throws
    // for a missing ticket.
    return checkAction( action, ticketid, ticketPermissionChecker.getTicketPermissionInfo( ticketid ) );
  }

  /**
   * Überprüfe, ob ein Ticket als abgeschlossen gekennzeichnet ist.
   *
   * @param ticket das Ticket
   * @return true , falls Ticket abgeschlossen
   */
  private boolean checkTicketIsClosed( TicketVO ticket )
  {
    // Closed here includes deleted statuses, so branches that must treat deleted tickets
    // differently test deletion first.
    return Status.isClosedOrDeletedStatus( ticket.getStatusID() );
  }

  /**
   * Überprüfe, ob ein Ticket als gelöscht gekennzeichnet ist.
   *
   * @param ticket das Ticket
   * @return true , falls Ticket gelöscht
   */
  private boolean checkTicketIsDeleted( TicketVO ticket )
  {
    return Status.isDeletedStatus( ticket.getStatusID() );
  }

  /**
   * Überprüfe, ob der Ticketstatus als Offen gilt.
   *
   * @param ticket das Ticket
   * @return true , falls Ticket Status offen hat
   */
  private boolean checkTicketIsOpen( TicketVO ticket )
  {
    return Status.isOpenStatus( ticket.getStatusID() );
  }

  /**
   * Check whether the given masterticket may execute the action to bundle slaveTicketIDs to itself without moving.
   *
   * @param masterid the master ticket id
   * @param slaveTicketIDs a non-empty, non-null list of ticket ids that will be bundled to masterid
   * @return null, falls Aktion zulässig; andernfalls Fehler
   * @throws IllegalArgumentException wenn mindestens ungültige oder Tickets enthalten sind oder masterid in der Liste slaveTicketIDs enthalten ist
   */
  @Override
  public ActionCheckError checkAktionBuendeln( int masterid, List<Integer> slaveTicketIDs )
  {
    // The master's context is used for the argument checks; each slave later gets its own context.
    return checkAktionBuendeln( masterid, slaveTicketIDs, ticketPermissionChecker.getTicketPermissionInfo( masterid ) );
  }

  /**
   * Prüfe, ob die Tickets im Parameter slaveTicketIDs zum Master hinzugefügt werden können.
   *
   * @param masterid the master ticket id
   * @param slaveTicketIDs a non-empty, non-null list of ticket ids that will be bundled to masterid
   * @param ticketPermissionInfo Berechtigungen
   * @return null, falls Aktion zulässig; andernfalls Fehler
   * @throws IllegalArgumentException wenn mindestens ungültige oder Tickets enthalten sind oder masterid in der Liste slaveTicketIDs enthalten ist
   */
  public ActionCheckError checkAktionBuendeln( int masterid, List<Integer> slaveTicketIDs, TicketPermissionContext ticketPermissionInfo ) throws IllegalArgumentException
  {
    // Bad input is thrown, in this order: missing context, null list, null entry, empty list,
    // master among the slaves. Only rule violations come back as an ActionCheckError.
    if( ticketPermissionInfo == null )
    {
      throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.ticketDoesNotExist", masterid ) );
    }
    if( slaveTicketIDs == null )
    {
      throw new IllegalArgumentException( "list of ticket IDs must not be null" );
    }
    if( slaveTicketIDs.contains( null ) )
    {
      throw new IllegalArgumentException( "list of ticket IDs must not contain null" );
    }
    if( slaveTicketIDs.isEmpty() )
    {
      throw new IllegalArgumentException( "list of ticket IDs must not be empty" );
    }

    if( slaveTicketIDs.contains( masterid ) )
    {
      throw new IllegalArgumentException( String.format( "tickets can not be bundled with themself, ticketID=\"%d\".", masterid ) );
    }
    // The master must pass checkAction for action id -1, and the first failing ticket's error is
    // returned. If the manager has no action -1, checkAction reports an unspecified action.
    ActionCheckError error = checkAction( ActionManager.getInstance().get( -1 ), masterid );
    if( error != null )
    {
      return error;

    }
    // Despite the name, this list collects the master first and then each slave in input order.
    // The bundle-behavior rules below treat index 0 as the master.
    List<TicketVO> masterTicket = new ArrayList<>();
    masterTicket.add( TicketManager.getReader().getTicket( masterid ) );
    for( Integer slaveid : slaveTicketIDs )
    {
      // Each slave must pass the same action -1 check as the master, under the current user's
      // rights on that slave.
      error = checkAction( ActionManager.getInstance().get( -1 ), slaveid.intValue() );
      if( error != null )
      {
        return error;
      }

      // Checks for all constraints that are the same for Master and Slave Ticket:
      TicketVO slaveticket;
      // Slaves are read through readDAO with their own context, while the master above is read
      // through TicketManager.getReader().
      slaveticket = readDAO.getTicket( slaveid, ticketPermissionChecker.getTicketPermissionInfo( slaveid.intValue() ) );
      masterTicket.add( slaveticket );
      // Only slaves face the workflow, process and ITIL-master rules; the master is not tested for
      // them.
      if( slaveticket.getWorkflowID() != null )
      {
        return createIllegalTicketStateError( "actionchecker.cannotBundleWorkflowTicketAsSlave", slaveid );
      }

      //For collaborative tickets bundling is not allowed
      final TicketAttribute<Object> processAttribute = Tickets.getAttributeByKey( "process.activity" );
      if( processAttribute != null )
      {
        if( slaveticket.getAttribute( processAttribute ) != null
            || slaveticket.getAttribute( Tickets.getAttributeByKey( "process.mainticketid" ) ) != null )
        {
          return createIllegalTicketStateError( "actionchecker.cannotBundleProcessTicketAsSlave", slaveid );
        }
      }

      // An ITIL id with no matching ItilVO does not refuse bundling.
      if( slaveticket.getValue( Tickets.FIELD_ITIL_ID ) != null )
      {
        ItilVO itil = ItilManager.getInstance().get( slaveticket.getValue( Tickets.FIELD_ITIL_ID ).intValue() );
        if( itil != null && itil.isMasterType() )
        {
          return createIllegalTicketStateError( "actionchecker.ticketAlreadyItilMaster", slaveid );
        }
      }

    }

    // Checks depending on the configured bundle behavior
    final BundleBehavior bundleBehavior = BUNDLE_BEHAVIOR_VALUE.get();
    // Behavior values without a case add no constraint.
    switch( bundleBehavior )
    {
    case sameEmailDomainOnly:
    {
      List<String[]> allEmails = new ArrayList<>();
      boolean allSameUser = true;
      GUID initialUserGuid = null;
      boolean alreadySetInitialUserGuid = false;
      for( TicketVO s : masterTicket )
      {
        GUID o = s.getOwnerID();
        if( !alreadySetInitialUserGuid )
        {
          initialUserGuid = o;
          alreadySetInitialUserGuid = true;
        }
        else if( (initialUserGuid != null && o == null) || (initialUserGuid == null && o != null) || (initialUserGuid != null && !initialUserGuid.equals( o )) )
        {
          allSameUser = false;
        }
        // A ticket without an owner contributes whatever Mail.convertToAddressArray makes of a
        // null string.
        String email = o == null ? null : (String)UserManager.getInstance().getUserAccount( o ).getValue( (UserField)UsersAndGroups.FIELD_EMAIL );
        String[] addresses = Mail.convertToAddressArray( email );
        allEmails.add( addresses );
      }
      if( !allSameUser )
      {
        // test common email domain
        // search fails if empty table is found as in that case the tested domain does not occur for all users
        String[] masterEmails = allEmails.get( 0 );
        boolean sameDomainFound = false;
        emailTesting:
        for( String emailToTry : masterEmails )
        {
          // check whether we can find the domain of the current master email across all users
          String domainPartToTry = emailToTry.substring( emailToTry.lastIndexOf( '@' ) );
          boolean foundThisDomainInAllUsers = true; // Assume true until we fail once
          // The master's own address array at index 0 is included and always contains the tried
          // domain.
          for( String[] userEmails : allEmails )
          {
            boolean foundForThisUser = false;
            for( String userEmail : userEmails )
            {
              if( userEmail.endsWith( domainPartToTry ) )
              {
                foundForThisUser = true;
                break;
              }
            }
            if( !foundForThisUser )
            {
              foundThisDomainInAllUsers = false; // Found at least one user that does not use this domain, try next email domain
              break;
            }
          }
          if( foundThisDomainInAllUsers )
          {
            // We found a common email domain among all accounts
            sameDomainFound = true;
            break emailTesting;
          }
        }
        if( !sameDomainFound )
        {
          return createIllegalTicketStateError( "actionchecker.bundleNotSameDomain" );
        }
      }
      break;
    }
    case sameLocationOnly:
    {
      // Every owner's location id must equal the master owner's. A ticket without an owner counts
      // as a null location, so two ownerless tickets match. With locations 5, 5 and 7, the third
      // ticket fails.
      Integer loc = null;
      boolean alreadySetInitialLocation = false;
      for( TicketVO s : masterTicket )
      {
        GUID o = s.getOwnerID();
        if( !alreadySetInitialLocation )
        {
          loc = o == null ? null : UserManager.getInstance().getUserAccount( o ).getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
          alreadySetInitialLocation = true;
        }
        else
        {
          Integer l = o == null ? null : UserManager.getInstance().getUserAccount( o ).getValue( HDUsersAndGroups.FIELD_LOCATION_ID );
          if( !Objects.equals( loc, l ) )
          {
            return createIllegalTicketStateError( "actionchecker.bundleNotSameLocation" );
          }
        }
      }
      break;
    }
    case sameOwnerOnly:
    {
      // Every ticket's owner id must equal the master's, with null equal to null.
      GUID owner = null;
      boolean alreadySetInitialOwner = false;
      for( TicketVO s : masterTicket )
      {
        GUID o = s.getOwnerID();

        if( !alreadySetInitialOwner )
        {
          owner = o;
          alreadySetInitialOwner = true;
        }
        else
        {
          if( !Objects.equals( owner, o ) )
          {
            return createIllegalTicketStateError( "actionchecker.bundleNotSameOwner" );
          }
        }
      }
      break;
    }
    default:
      break;
    }

    return null;
  }

  /**
   * Prüft, ob ein Reastep in einem Ticket bearbeitet werden darf.
   *
   * @param reaid die ID
   * @return null, falls Aktion zulässig; andernfalls Fehler
   * @throws IllegalArgumentException wenn reastep nicht gefunden wird
   */
  @Override
  public ActionCheckError checkAktionEditReastepText( int reaid )
  {
    // Runs without an explicit context.
    return checkAktionEditReastepText( reaid, null );
  }

  /**
   * Prüft, ob ein Reastep in einem Ticket bearbeitet werden darf.
   *
   * @param reaid die ID
   * @param context die Berechtigungen oder null
   * @return null, falls Aktion zulässig; andernfalls Fehler
   * @throws IllegalArgumentException wenn reastep nicht gefunden wird
   */
  public ActionCheckError checkAktionEditReastepText( int reaid, TicketPermissionContext context ) throws IllegalArgumentException
  {
    // The reastep and its ticket are read through getReaderForSystem. The permission decision then
    // comes from checkAction with the current user's context.
    ReaStepVO reaVo = TicketManager.getReaderForSystem().getReaStep( reaid );
    if( reaVo == null )
    {
      throw new IllegalArgumentException( "ReaStep does not exists: " + reaid );
    }
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket( reaVo.getBunID() );
    // The ticket is judged as if the ACTION_EDIT_REASTEP_TEXT action were run on it, so the rules
    // for that action id decide.
    return checkAction( ActionManager.getInstance().get( UpdateReaStepTextExtensionFactory.ACTION_EDIT_REASTEP_TEXT ), ticket.getID() );
  }

  @Override
  public ActionCheckError checkAktionUpdateTicketData( int ticketId )
  {
    // With null fields only the general update rules run, and no per-field checks.
    return checkAktionUpdateTicketData( ticketId, null );
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public ActionCheckError checkAktionUpdateTicketData( int ticketId, MutableTicketData fields )
  {
    // The loaded ticket is passed on, and the overload resolves its context again from the ticket
    // object.
    TicketVO ticket = readDAO.getTicket( ticketId, ticketPermissionChecker.getTicketPermissionInfo( ticketId ) );
    return checkAktionUpdateTicketData( ticket, fields );
  }

  @Override
  public ActionCheckError checkAktionUpdateTicketData( TicketVO ticket, MutableTicketData fields )
  {
    int ticketId = ticket.getID();
    final TicketPermissionContext ticketPermissionInfo = ticketPermissionChecker.getTicketPermissionInfo( ticket );
    if( ticketPermissionInfo == null )
    {
      // A missing context is thrown rather than returned as an error.
      throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.ticketDoesNotExist", ticketId ) );
    }
    // Supporter-level write access is required; read-write end-user access in the context is not
    // consulted here.
    if( !ticketPermissionInfo.hasSupporterWriteAccessToTicket() )
    {
      return createAccessDeniedError( "actionchecker.ticketNoWriteAccess", ticketId );
    }

    GUID currentUserAccountID = UserManager.getInstance().getCurrentUserAccountID();
    // Users other than the privileged one may change a deleted ticket only when the update holds
    // exactly one field, FIELD_ADDITIONAL_ACCESS, with a non-null value. An update carrying that
    // field plus a status is refused.
    if( checkTicketIsDeleted( ticket ) && !HDUsersAndGroups.isPrivilegedUser( currentUserAccountID ) )
    {
      if( fields == null || fields.getIncludedFields().size() != 1 || fields.get( Tickets.FIELD_ADDITIONAL_ACCESS ) == null )
      {
        return createIllegalTicketStateError( "actionchecker.ticketAlreadyDeleted", ticketId );
      }
    }

    // A bundle slave only takes updates that ticketDataOnlyContainsTicketLinkings accepts; with
    // null fields that helper alone decides.
    if( ticket.isSlaveInBundle() && !TicketActionChecker.ticketDataOnlyContainsTicketLinkings( fields ) )
    {
      return createIllegalTicketStateError( "actionchecker.updateTicketDataNotForSlave", ticketId );
    }

    // Without concrete fields there is nothing to check per field, so the update passes after the
    // general rules.
    if( fields == null )
    {
      return null;
    }

    // Resource während der Bearbeitung nicht wechseln
    if( fields.containsKey( Tickets.FIELD_RESOURCE_GUID ) && !ticket.isInquiry() )
    {
      // Only the key's presence is tested, so even an unchanged resource value triggers this. It
      // passes on a non-inquiry only when the ticket is closed and the setting is 2, the value
      // checkAction calls C_ALL.
      if( !(Status.isClosedStatus( ticket.getStatusID() ) && CONTENT_CHANGEABLE.get() == 2) )
      {
        return createIllegalTicketStateError( "actionChecker.resourceCanOnlyBeChangedByEscalation" );
      }
    }
    // The ITIL test runs before the per-field action checks, so a restricted ITIL is reported
    // first.
    if( fields.containsKey( Tickets.FIELD_ITIL_ID ) )
    {
      // ITIL prüfen
      ActionCheckError err = checkITILChange( fields );
      if( err != null )
      {
        return err;
      }
    }

    // Each included field whose value differs from the ticket's current value must pass
    // checkAction for that field's change action. The first failing field stops the loop.
    for( TicketField<?> field : fields.getIncludedFields() )
    {
      ActionCheckError msg = checkIfFieldIsChangedAndNotAllowed( ticket, field, fields.get( field ), ticketPermissionInfo );
      if( msg != null )
      {
        return msg;
      }
    }

    return null;
  }

  private ActionCheckError checkITILChange( MutableTicketData fields )
  {
    // An absent or null ITIL id passes. A refused id is named by its display value, or "???" when
    // no ItilVO exists for it.
    Integer newItil = fields.get( Tickets.FIELD_ITIL_ID );
    if( newItil != null )
    {
      final ItilManager instance = ItilManager.getInstance();
      if( !instance.isUsableByCurrentUser( newItil ) )
      {
        ItilVO i = instance.get( newItil );
        String itilDisplay = i == null ? "???" : i.getDisplayValue();
        return createIllegalTicketStateError( "actionChecker.itilIsRestricted", itilDisplay );
      }
    }
    return null;
  }

  private ActionCheckError checkIfFieldIsChangedAndNotAllowed( TicketVO ticket, TicketField<?> fieldToChange, Object fieldValue, TicketPermissionContext permissionInfo )
  {
    // Objects.equals treats two nulls as equal, so setting a null field to null is no change and
    // is not checked.
    if( !Objects.equals( ticket.getValue( fieldToChange ), fieldValue ) )
    {
      ActionVO action = ActionManager.getInstance().get( fieldToChange.getFieldChangeReaStepActionId() );
      if( action == null )
      {
        // An unknown change action is thrown as a state error instead of being returned as a
        // refusal.
        throw new IllegalStateException( "Action does not exists: " + fieldToChange.getFieldChangeReaStepActionId() );
      }
      // The check goes through the checker registered in TicketManager, not directly through this
      // instance.
      ActionCheckError msg = TicketManager.getTicketActionChecker().checkAction( action, ticket, permissionInfo );
      if( msg != null )
      {
        // The refusal keeps its error code and gets the cannot-change-field prefix in front of its
        // message.
        return ActionCheckError.createForGivenCode( Tickets.MSG.getMsg( "actionchecker.cannotChangeFieldValue" ) + " " + msg.getErrorMessage(), msg.getErrorCode() );
      }
    }
    return null;
  }

  @Override
  public ActionVO getActionByUniqueID( String uniqueID, int ticketId )
  {
    // Built-in actions from getAll(false) are searched first. Plugin actions are searched only
    // when none matches and the ticket exists. Null means no match or no ticket.
    List<ActionVO> actions = ActionManager.getInstance().getAll( false );
    for( ActionVO actionVO : actions )
    {
      if( actionVO.getUniqueID().equals( uniqueID ) )
      {
        return actionVO;
      }
    }
    // The ticket is read through getReaderForSystem, so it is found whatever the current user may
    // see.
    TicketVO ticket = TicketManager.getReaderForSystem().getTicket( ticketId );
    if( ticket == null )
    {
      return null;
    }
    else
    {
      List<TicketActionExtensionFactory> extensionFactories = ServerPluginManager.getInstance().get( TicketActionExtensionFactory.class );
      for( TicketActionExtensionFactory ticketActionExtensionFactory : extensionFactories )
      {
        List<ActionVO> result = ticketActionExtensionFactory.additionalActionsForTicket(ticket);
        for( ActionVO actionVO : result )
        {
          if( actionVO.getUniqueID().equals( uniqueID ) )
          {
            return actionVO;
          }
        }
      }
    }
    return null;
  }

  /**
   * Check if currently logged-in user has the permission to execute an action.
   *
   * @param actionId Action to check with id
   * @return true if user has permission to execute the action
   */
  @Override
  public boolean checkCurrentUserHasPermissionToExecuteAction( int actionId )
  {
    // A missing or inactive account is never allowed. Grants are tried in order: administrator
    // account type, the user's own allowed actions, then the admin group or the allowed actions of
    // each active group, and last the action's special flag. Inactive groups count for nothing.
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    if( account != null && account.isActive() )
    {
      if( account.getAccountType() == UserAccountType.Administrator )
      {
        // admins are allowed to do everything
        return true;
      }
      if( account.getValue( HDUsersAndGroups.FIELD_ALLOWED_ACTIONS ).contains( actionId ) )
      {
        return true;
      }
      for( UserGroupInfo group : UserGroupManager.getInstance().getGroupsForUser( account.getID() ) )
      {
        HDLogger.debug( "ActionChecker: check group:" + group.getDisplayName() + " " + group.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS ) );
        if( group.isActive() )
        {
          // Admin group check.
          if( group.getID().equals( UsersAndGroups.GROUPID_ADMIN ) )
          {
            return true;
          }
          // Check allowed actions list.
          if( group.getValue( HDUsersAndGroups.GROUP_FIELD_ALLOWED_ACTIONS ).contains( actionId ) )
          {
            return true;
          }
        }
      }
      // The flag is tested only for actions the manager knows. For example, special value 6
      // contains bit 4 and passes, while 3 does not.
      ActionVO actionVO = ActionManager.getInstance().get( actionId );
      // actions with special flag 4 are always allowed
      if( actionVO != null && (actionVO.getSpecial() & 4) > 0 )
      {
        return true;
      }
    }
    else
    {
      HDLogger.debug( "ActionChecker: Account is not active" );
    }
    return false;
  }

  /**
   * Return true if the reactivation time of the given closed ticket is expired.
   *
   * @param ticket the ticket to check
   * @param timeToCompare should be System.currentTimeMillis()
   * @return true if the given ticket can not be reactivated anymore
   */
  public static boolean isReactivationTimeExpired( TicketVO ticket, long timeToCompare )
  {
    // The period is counted in days. A null setting or missing close date never expires, and 0
    // expires at once. With 7 days the ticket expires from closeDate + 604800000 + 1 ms, because
    // the comparison is strict.
    Integer ticket_react_time = HDConfigKeys.DEFAULT_TICKET_REACTIVATION_TIME.getCurrent();
    Long closeDate = ticket.getAttribute( Tickets.ATTRIBUTE_CLOSE_DATE );
    if( ticket_react_time == null || closeDate == null )
    {
      return false;
    }
    if( ticket_react_time == 0 )
    {
      return true;
    }

    // The long literal keeps the product in long arithmetic; 30 days already gives 2592000000 ms,
    // beyond the int range.
    long timeout = closeDate + (ticket_react_time * 86400000L);
    return timeToCompare > timeout;
  }

  /**
   * Get all allowed actions for the current user.
   *
   * @return the allowed actions for the current user
   */
  @Override
  public Set<Integer> getEffectiveAllowedActionsForCurrentUser()
  {
    UserAccount account = UserManager.getInstance().getCurrentUserAccount();
    // The current account is passed through as is, even when no user is logged in.
    return HDUsersAndGroups.getEffectiveAllowedActionsForUser( account );
  }

  /**
   * Prüft die aktuelle Berechtigung für die Erstellung eines neuen Tickets.
   *
   * @param extensionArgs die Zusatzparameter oder null
   * @return the error or null if create is allowed.
   */
  public ActionCheckError checkCreateNewTicket( @Nullable ExtensionArguments extensionArgs )
  {
    //handle special case from email.
    if( extensionArgs != null && extensionArgs.containsExtArg( ExtensionArguments.EXTARG_EMAIL_DATA ) )
    {
      return null;
    }
    //check permission
    if( !checkCurrentUserHasPermissionToExecuteAction( 4 ) )
    {
      return ActionCheckError.createForAccessDenied( Tickets.MSG.getMsg( "actionchecker.createTicketNotAllowed" ) );
    }
    return null;
  }

  /**
   * Wie {@link #checkActionIndirectlyAllowed(ActionVO, int)}, jedoch als privilegierter Benutzer ausgeführt.
   *
   * @param action die Aktion, nach welcher gesucht wird
   * @param ticketId Id des Tickets
   * @return true, wenn die Aktion erlaubt ist
   */
  public boolean checkActionIndirectlyAllowedAsPriviliged( ActionVO action, int ticketId )
  {
    // Try-with-resources closes the privileged scope when the check returns or throws.
    try ( UserAccountScope p = UserAccountScope.createPrivileged() )
    {
      return checkActionIndirectlyAllowed( action, ticketId );
    }
  }

  /**
   * Prüft, ob die gegebene Aktion oder eine andere verfügbare Aktion mit derselben ID auf dem gegebenen Ticket zulässig ist.
   *
   * @param action die Aktion, nach welcher gesucht wird
   * @param ticketId Id des Tickets
   * @return true, wenn die Aktion erlaubt ist
   */
  @Override
  public boolean checkActionIndirectlyAllowed( ActionVO action, int ticketId )
  {
    TicketPermissionContext ticketPermissionInfo = ticketPermissionChecker.getTicketPermissionInfo( ticketId );
    if( ticketPermissionInfo == null )
    {
      return false; // Wenn es das Ticket gar nicht gibt, kann die Aktion auch nicht erlaubt sein
    }
    // Loaded with the context just resolved, so the overload works on the same ticket view that
    // the context describes.
    TicketVO ticket = readDAO.getTicket( ticketId, ticketPermissionInfo );
    return checkActionIndirectlyAllowed( action, ticket, ticketPermissionInfo );
  }

  /**
   * Prüft, ob die gegebene Aktion oder eine andere verfügbare Aktion mit derselben ID auf dem gegebenen Ticket zulässig ist.
   *
   * @param action die Aktion, nach welcher gesucht wird
   * @param ticket Ticket
   * @param ticketPermissionInfo permission infos
   * @return true, wenn die Aktion erlaubt ist
   */
  public boolean checkActionIndirectlyAllowed( ActionVO action, TicketVO ticket, TicketPermissionContext ticketPermissionInfo )
  {
    // Wenn die Aktion direkt zulässig ist, ist keine weitere Suche nötig
    if( checkAction( action, ticket, ticketPermissionInfo ) == null )
    {
      return true;
    }

    // Copying into a new list lets plugin actions be added and removeIf run without touching the
    // manager's list.
    ArrayList<ActionVO> possibleActions = new ArrayList<>( ActionManager.getInstance().getAll( true ) );
    List<TicketActionExtensionFactory> extensionFactories = ServerPluginManager.getInstance().get( TicketActionExtensionFactory.class );
    for( TicketActionExtensionFactory ticketActionExtensionFactory : extensionFactories )
    {
      List<ActionVO> result = ticketActionExtensionFactory.additionalActionsForTicket(ticket);
      possibleActions.addAll(result);
    }
    // nur Aktionen mit der ID der gesuchten Aktion berücksichtigen
    possibleActions.removeIf( a -> a.getId() != action.getId() );
    // Several definitions may share the id of the wanted action, and any single one passing
    // checkAction is enough.
    for( ActionVO actionVO : possibleActions )
    {
      if( checkAction( actionVO, ticket, ticketPermissionInfo ) == null )
      {
        return true;
      }
    }
    return false;
  }

  @Override
  public ActionCheckError checkEditReastepData( TicketVOSingle ticket )
  {
    // Unlike checkAktionUpdateTicketData, the context here is looked up by ticket id.
    final TicketPermissionContext ticketPermissionInfo = ticketPermissionChecker.getTicketPermissionInfo( ticket.getID() );
    if( !ticketPermissionInfo.hasSupporterWriteAccessToTicket() )
    {
      return createAccessDeniedError( "actionchecker.ticketNoWriteAccess", ticket.getID() );
    }

    int contentChangeable = CONTENT_CHANGEABLE.get();
    // The literal 2 is the value checkAction calls C_ALL. Because closed includes deleted, a
    // deleted ticket passes this test only at setting 2 and is then refused by the deletion test
    // below.
    if( checkTicketIsClosed( ticket ) && (contentChangeable != 2) )
    {
      return createIllegalTicketStateErrorForTicketNotOpen( ticket.getID() );
    }

    if( checkTicketIsDeleted( ticket ) )
    {
      return createIllegalTicketStateErrorForTicketNotOpen( ticket.getID() );
    }
    return null;
  }

}
