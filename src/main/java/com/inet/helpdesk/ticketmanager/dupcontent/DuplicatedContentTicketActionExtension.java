/*
 * Computes which parts of a step's text repeat earlier steps of the same ticket and stores the
 * result in the step's duplicated-content field. extendTicketAction covers an edited step, when
 * built with edit data, and the newly added step, each through findAndSaveDuplicates. That method
 * streams the texts of earlier stored and newly added steps into DuplicateContentFinder. Images
 * are compared through IMAGE_NORMALIZER, chosen once when the class loads.
 */
package com.inet.helpdesk.ticketmanager.dupcontent;

import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.TicketReaderForSystem;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.DuplicateRange;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.plugins.attachments.server.AttachmentService;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentFilePathBuilder;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.lib.util.EncodingFunctions;
import com.inet.plugin.ServerPluginManager;

import java.util.Iterator;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import javax.annotation.Nonnull;

/**
 * The extension that finds the duplicated content in text
 */
public class DuplicatedContentTicketActionExtension implements TicketActionExtension {

  //Function that normalize an image src.
  public static Function<String, String> IMAGE_NORMALIZER;

  static {
    // With the attachments plugin loaded, an image source is mapped to its attachment's checksum
    // and file length, so one file referenced by different URLs compares equal; otherwise sources
    // are compared as written.
    if (ServerPluginManager.getInstance().isPluginLoaded("attachments")) {
      // We have attachments plugin, so we use checksum and file length of the attachment as normalized src
      new Runnable() {
        @Override
        public void run() {
          AttachmentService attachmentService = ServerPluginManager.getInstance().getSingleInstance(AttachmentService.class);
          IMAGE_NORMALIZER = (src) -> {
            try {
              // The path is first URL-decoded, and if no attachment is found the raw path is
              // tried; if the retry also finds nothing or anything throws, the catch returns src
              // unchanged.
              AttachmentKey key = AttachmentFilePathBuilder.convertRestfulPathToKey(EncodingFunctions.decodeUrlPath(src));
              AttachmentRow attachment = attachmentService.getAttachment(key);
              if (attachment == null) {
                //retry with the undecoded path
                key = AttachmentFilePathBuilder.convertRestfulPathToKey(src);
                attachment = attachmentService.getAttachment(key);
              }
              //images are identified by checksum and file length
              return "image" + attachment.getChecksum() + attachment.getFileLength();
            } catch (Exception ex) {
              return src;
            }
          };
        }
      }.run();
    } else {
      IMAGE_NORMALIZER = (src) -> src;
    }
  }

  /**
   * Null for the shared instance, and set only when the action edits an existing step's text.
   */
  private ExtensionArguments.EditReastepTextActionExtensionData data;

  DuplicatedContentTicketActionExtension(ExtensionArguments.EditReastepTextActionExtensionData data) {
    this.data = data;
  }

  @Override
  public void extendTicketAction(ActionVO action, OperationChangedTicket ticket, OperationNewReaStep reaStep, TicketSubOperations operations) {
    // An edited step is compared against the steps before it, and the result goes into that step's
    // changed fields.
    if (data != null) {
      OperationChangedReaStep changeReaStep = ticket.changeReaStep(data.getChangedReaStepID());
      int currentReaStepID = data.getChangedReaStepID();
      MutableReaStepText stepText = changeReaStep.getText();
      if (stepText != null) {
        MutableReaStepData fields = changeReaStep.getChangedFields();
        findAndSaveDuplicates(currentReaStepID, ticket, stepText, fields, operations);
      }
    }
    // The step added by this action is evaluated as well, unless its text is empty.
    MutableReaStepText stepText = reaStep.getText();
    String text = stepText.getText();
    if (text.isEmpty()) {
      return;
    }
    MutableReaStepData fields = reaStep.getFields();
    int currentReaStepID = reaStep.getReaStepId();
    findAndSaveDuplicates(currentReaStepID, ticket, stepText, fields, operations);
  }

  private void findAndSaveDuplicates(int currentReaStepID, OperationChangedTicket ticket,
                                     @Nonnull MutableReaStepText stepText, MutableReaStepData fields, TicketSubOperations operations) {
    TicketReaderForSystem reader = TicketManager.getReaderForSystem();

    Stream<IdContent> stream;
    // A new ticket has no stored steps to read.
    if (ticket.isNew()) {
      stream = null;
    } else {
      // Only stored steps that have text and a smaller ID than the current step are compared; each
      // text is read only when the finder pulls it from the iterator.
      stream = operations.getReaStepsForTicket(ticket.getTicketId(), BundleStepsFilter.WITH_BUNDLE_STEPS).stream().filter((step) -> {
        return step.hasText() && step.getID() < currentReaStepID;
      }).map((step) -> {
        int id = step.getID();
        ReaStepTextVO vo = reader.getReaStepText(id);
        return new IdContent(id, vo.getText(), vo.hasHtmlContent());
      });
    }
    // Steps added in this same operation with a smaller ID are compared too, using their unsaved
    // text.
    Stream<IdContent> stream2 = ticket.getAddedReaSteps().stream().filter((step) -> {
      return step.getReaStepId() < currentReaStepID;
    }).map((step) -> {
      int id = step.getReaStepId();
      MutableReaStepText text = step.getText();
      return new IdContent(id, text.getText(), text.hasHtmlContent());
    });

    if (stream == null) {
      stream = stream2;
    } else {
      stream = Stream.concat(stream, stream2);
    }
    Iterator<IdContent> it = stream.iterator();
    List<DuplicateRange> duplicateRanges = new DuplicateContentFinder().findDuplicatePositions(stepText.getText(), stepText.isHtml(), it, IMAGE_NORMALIZER);
    // The finder returns null when nothing repeats, so the field is then set to null.
    fields.put(ReaStepVO.FIELD_DUPLICATED_CONTENT, duplicateRanges);
  }

}
