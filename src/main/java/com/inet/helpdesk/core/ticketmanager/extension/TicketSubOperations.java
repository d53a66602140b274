package com.inet.helpdesk.core.ticketmanager.extension;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;

import java.util.List;

import javax.annotation.Nullable;

/**
 * Provide fast access (ops on non public API) to internals of a ticket operation.
 *
 */
public interface TicketSubOperations {

  /**
   * Returns all evens of a ticket update by applying the filter.
   * The could be merged or returned as single step.
   * @param ticketId the public ticket id
   * @param stepFilter step filter to apply, or when filtering by a defined ticketUUID
   * @return a list of ReaStepVO , the StepText is the aggregated value
   */
  List<ReaStepVO> getReaStepsForTicket(int ticketId, BundleStepsFilter stepFilter);

  /**
   * Execute an internal Operation to modify a ticket.
   *
   * @param ticketOperation the operation to execute
   * @param reaStepData the ReaStep data to apply
   * @param actionText the text to apply
   * @param action the action to apply
   * @param arguments the arguments of the operation
   * @return the executed OperationNewReaStep to modify a ticket. Could be used for later.
   */
  OperationNewReaStep applyAction(OperationChangedTicket ticketOperation,
                                  MutableReaStepData reaStepData,
                                  ReaStepTextVO actionText,
                                  ActionVO action,
                                  @Nullable ExtensionArguments arguments);

  /**
   * Execute an internal Operation to modify a ticket.
   *
   * @param ticketOperation the operation to execute
   * @param reaStepData the ReaStep data to apply
   * @param actionText the text to apply
   * @param action the action to apply
   * @param arguments the arguments of the operation
   * @param enforceMandatoryFields enforce mandatory fields
   */
  void applyActionWithChecks(OperationChangedTicket ticketOperation,
                             MutableReaStepData reaStepData,
                             ReaStepTextVO actionText,
                             ActionVO action,
                             ExtensionArguments arguments,
                             boolean enforceMandatoryFields);

  /**
   * Execute an internal Operation to modify a ticket.
   *
   * @param ticketOperation the operation to execute
   * @param arguments the arguments of the operation
   */
  void applyActionEditReaStepText(OperationChangedTicket ticketOperation, ExtensionArguments arguments);

  /**
   * Changes the exFlag entry of tickets in the database
   *
   * @param ticketId the TicketId
   * @param exFlag The flag
   */
  void updateDeadlineExFlagInDatabase(int ticketId, boolean exFlag);

  /**
   * Updates the ticket in the index that the deadline is have failed.
   * 
   * @param ticketID the id of the ticked to update
   */
  void indexTicketTagDeadlineFailed(int ticketID);

  /**
   * Change only the ticket information data without adding a new reastep.<br>
   * The change is applied directly.<br>
   * If we change the ticket to use mandatory fields, the change is woll be rejected if the field is set to
   * "HIDDEN" or is already set (not null).
   *
   * @param ticketOperation the operation to execute
   * @param ticketData the ReaStep data to apply
   */
  void updateTicketDataWithChecks(OperationChangedTicket ticketOperation, MutableTicketData ticketData);

  /**
   * Change only the ticket information data without adding a new reastep.<br>
   * The change is applied directly.
   *
   * @param ticketOperation the operation to execute
   * @param ticketData the ReaStep data to apply
   */
  void updateTicketData(OperationChangedTicket ticketOperation, MutableTicketData ticketData);

  /**
   * Creates a new ticket with the current current model
   *
   * @param ticketData Data of the ticket
   * @param actionText Text of the ticket
   * @param arguments arguments
   * @param ticketOperationModel model
   * @return any operation that was needed for creation (create ticket or state change)
   */
  OperationChangedTicket createTicket(MutableTicketData ticketData,
                                      ReaStepTextVO actionText,
                                      @Nullable ExtensionArguments arguments,
                                      TicketOperationModel ticketOperationModel);
}
