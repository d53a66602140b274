package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Create extension to change a ticket. This are additional to the Standard-Operation that can be used via rest-api.<br>
 * We can only define one "rule" how to change a ticket at creation and one at editing. This extension point enables to
 * create more advanced "rules" around ticket editing. This could include split the operation in more technical
 * operations, update more than one ticket or just fail the operation if some criteria is not well defined.
 */
public interface TicketActionExtensionFactory {

  /**
   * @param actualOperation the operation raised by the action
   * @param actualAction the action
   * @param extensionArgs the arguments from the action call
   * @param reaStepData the ReaStep data of the action
   * @return null if the create operation is valid (nothing to do at the moment) otherwise return an instance of
   *         TicketActionExtension
   */
  @Nullable
  TicketActionExtension createIfApplicable(@Nonnull OperationChangedTicket actualOperation,
                                           @Nonnull ActionVO actualAction,
                                           @Nonnull ExtensionArguments extensionArgs,
                                           @Nonnull MutableReaStepData reaStepData);

  /**
   * The ExtensionPoint provides the possibility to suppress certain action. Return a string as reason to enable the
   * action else return null.<br>
   * This method may called with ticket=null if checking global actions.<br>
   * This method may called frequently to check visibility of the action.
   * 
   * @param ticket the ticket if inspect a ticket action or null for global actions
   * @param action the action itself to check if it can be filtered
   * @param ticketPermissionInfo the permission status of the ticket
   * @return null for enabled otherwise the reason that the action is disabled
   */
  default String checkActionPreconditions( TicketVO ticket,
                                           ActionVO action,
                                           TicketPermissionContext ticketPermissionInfo ) {
    // Returning null keeps the action enabled, so by default this factory never suppresses an
    // action, for a ticket or for a global action.
    return null;
  }

  /**
   * Extension for own defined action for a ticket.<br>
   * The method is called when the ticket is loaded, and it should not perform longer operations since other
   * calculations depend on that.<br>
   * As result that list of calculated actions can be resulted. The actionUUID must be unique for the ticket and should
   * be consistent to the ticket and the action itself.
   * 
   * @param ticket the ticket to check for additional action
   * @return a list of predefined actionVo's that are available
   */
  default List<ActionVO> additionalActionsForTicket( TicketVO ticket ) {
    // A new mutable list is returned on every call, so a caller can add to it without affecting
    // later calls. By default no extra actions are offered.
    return new ArrayList<>();
  }

  /**
   * Check if the action must be transformed into another action for another ticket that should be changed.<br>
   * This method may called frequently to check visibility of the action.
   * 
   * @param actualOperation the operation raised by the action
   * @param actualAction the action
   * @param extensionArgs the arguments from the action call
   * @return the action to execute, or null if no transformation is needed
   */
  default ActionTransformation transformActionRequest( OperationChangedTicket actualOperation,
                                                       ActionVO actualAction,
                                                       ExtensionArguments extensionArgs ) {
    // Null means the requested action runs unchanged on the original ticket.
    return null;
  }

  /**
   * Calc priority the handler is call for extensions that should be called first or end, depending on the
   * implementation.<br>
   * This method may called frequently to check visibility of the action.
   * 
   * @return the execution priority (default is 0, higher values a called at first)
   */
  default int getExecutionPriority() {
    // With 0, this factory has no preference in the call order. A factory returning a higher value
    // is called before it, and a lower value after it.
    return 0;
  }

  /**
   * Check if the ticket, for the given action, has any ticket fields which are mandatory to fill. Empty return
   * indicates that no field has to be filled.<br>
   * This method may called frequently to check visibility of the action.
   * 
   * @param ticket the ticket if inspect a ticket action or null for global actions
   * @param action the action itself to check if it can be filtered
   * @param checker function which check the mandatory fields
   * @param extensionArgs the arguments from the action call
   * @return a map of the mandatory fields (or fields which must be checked more in depth).<br>
   *         If value is null no information can be displayed about missing information
   */
  @Nonnull
  default Map<? extends TicketField<?>, ? extends String> checkForMandatoryFields( @Nullable TicketVO ticket,
                                                                                   ActionVO action,
                                                                                   Consumer<TicketField<?>> checker,
                                                                                   ExtensionArguments extensionArgs ) {
    // This is an empty map rather than null, which keeps the @Nonnull contract. By default no
    // fields are reported as mandatory.
    return Collections.emptyMap();
  }

  /**
   * A transformation representing a new action to perform with new arguments.<br>
   * The new action may also perform this extension again.
   */
  class ActionTransformation {

    /**
     * Both fields are set only in the constructor and have no setters.
     */
    private ActionVO      action;

    private ExtensionArguments arguments;

    /**
     * The constructor is private, so instances are created only through of().
     */
    private ActionTransformation( ActionVO action, ExtensionArguments arguments ) {
      this.action = action;
      // The arguments are stored through ExtensionArguments.copyOf rather than as the passed
      // reference. getArguments returns this stored instance.
      this.arguments = ExtensionArguments.copyOf(arguments);
    }

    /**
     * Creates a new transformation for the passed action and arguments
     * 
     * @param action the new action
     * @param arguments the new action arguments.<br>
     *          If the new action is part of the factory that created the transformation the same
     *          arguments as for this factory will be used.
     * @return the new transformation
     */
    public static ActionTransformation of( ActionVO action, ExtensionArguments arguments ) {
      // The action is not checked for null; it is passed straight to the new transformation.
      return new ActionTransformation(action, arguments);
    }

    /**
     * @return the action
     */
    public ActionVO getAction() {
      return action;
    }

    /**
     * @return the arguments
     */
    public ExtensionArguments getArguments() {
      return arguments;
    }

  }
}
