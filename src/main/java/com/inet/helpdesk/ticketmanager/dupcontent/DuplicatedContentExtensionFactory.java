/*
 * Supplies the duplicate-content extension for ticket actions. An action that edits an existing
 * step's text, signalled by the changed-step argument, gets its own extension bound to that edit.
 * Every other action gets one lazily created extension with no edit data.
 */
package com.inet.helpdesk.ticketmanager.dupcontent;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Extension factory which creates the {@link DuplicatedContentTicketActionExtension}.
 */
public class DuplicatedContentExtensionFactory implements TicketActionExtensionFactory {

  private DuplicatedContentTicketActionExtension extension;

  @Override
  public int getExecutionPriority() {
    return 100;
  }

  @Override
  @Nullable
  public TicketActionExtension createIfApplicable(@Nonnull OperationChangedTicket ticket, @Nonnull ActionVO action, @Nonnull ExtensionArguments arguments,
                                                  @Nonnull MutableReaStepData reaStepFields) {

    ExtensionArguments.EditReastepTextActionExtensionData data = arguments.get(ExtensionArguments.EXTARG_CHANGED_REA_STEP);
    if (data != null) {
      return new DuplicatedContentTicketActionExtension(data);
    }
    // Without edit data the extension holds no per-action state, so the first instance is stored
    // and returned on every later call.
    DuplicatedContentTicketActionExtension extension = this.extension;
    if (extension == null) {
      this.extension = extension = new DuplicatedContentTicketActionExtension(null);
    }
    return extension;
  }
}
