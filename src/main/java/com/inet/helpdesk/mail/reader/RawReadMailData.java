package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.core.utils.AttachedFile;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**Data structure for content raw read from the Mail and changed for the database by commands
 * @see ProcessingMailData
 */
public class RawReadMailData {

  /** n Attached Files*/
  private List<AttachedFile> attachments = new ArrayList<AttachedFile>();

  /** The senders Mailadress */
  @Nullable
  private String senderMail;

  /** The senders Personal name */
  @Nullable
  private String senderName;

  /** Content of the Mail*/
  @Nullable
  private String content;

  /** the mails subject */
  @Nullable
  private String subject;

  /**  the mails content type */
  private MailType mailType = MailType.TEXT;

  /** date of received mail */
  private long receiveDate;

  /** for example fk and sr strings */
  private Map<String, String> headerValues = new HashMap<String, String>();

  /** if we found a ticket id in the attachments we extract it */
  @Nullable
  private String possibleTicketIdFromAttachment;

  /** intended receiver */
  @Nullable
  private String receiver;

  /** intended receiver as cc */
  @Nullable
  private String receiverCC;

  /** comments from the extraction of body and attachment parts */
  private String acknowledgeString;

  /** a flag set from the MessagePartsChecker result when an Error on reading attachments occoured */
  private boolean errorInAttachments;

  public RawReadMailData() {
  }

  /**
   * @return the attachments
   */
  public List<AttachedFile> getAttachments() {
    // The live list is returned. The reader and the part checker add attachments to it directly.
    return attachments;
  }

  /**
   * @return the senderMail
   */
  @Nonnull
  public String getSenderMail() {
    // Never null; a missing sender gives "". ProcessingMailData relies on this for its non-null
    // sender mail.
    return senderMail == null ? "" : senderMail;
  }

  /**
   * @return the senderName
   */
  public String getSenderName() {
    // Null when no sender was read.
    return senderName;
  }

  /**
   * @return the content
   */
  public String getContent() {
    // Null until content is read; once EmailReader_RawReader has read the mail, it is at least "".
    return content;
  }

  /**
   * @return the mailType
   */
  public MailType getMailType() {
    return mailType;
  }

  /**
   * @return the headerValues
   */
  public Map<String, String> getHeaderValues() {
    // The live map, which EmailReader_RawReader fills in place.
    return headerValues;
  }

  /**
   * @return the subject
   */
  public String getSubject() {
    return subject;
  }

  /**
   * @return the possibleTicketIdFromAttachment
   */
  public String getPossibleTicketIdFromAttachment() {
    return possibleTicketIdFromAttachment;
  }

  /**
   * @return the receiveDate
   */
  public long getReceiveDate() {
    // 0 until set; the reader stores the received date or the current time.
    return receiveDate;
  }

  /**
   * @return the receiver
   */
  public String getReceiverMail() {
    return receiver;
  }

  /**
   * @return the receiverCC
   */
  public String getReceiverCCMail() {
    return receiverCC;
  }

  /**
   * @param attachments the attachments to set
   */
  public void setAttachments(List<AttachedFile> attachments) {
    this.attachments = attachments;
  }

  /**
   * @param senderMail the senderMail to set
   */
  public void setSenderMail(String senderMail) {
    this.senderMail = senderMail;
  }

  /**
   * @param senderName the senderName to set
   */
  public void setSenderName(String senderName) {
    // check perso
    if (senderName != null && senderName.length() > 50) {
      // At most 50 characters are kept, e.g. a 60-character name keeps its first 50.
      senderName = senderName.substring(0, 50);
    }

    this.senderName = senderName;
  }

  /**
   * @param content the content to set
   */
  public void setContent(String content) {
    this.content = content;
  }

  /**
   * @param subject the subject to set
   */
  public void setSubject(String subject) {
    this.subject = subject;
  }

  /**
   * @param mailType the mailType to set
   */
  public void setMailType(MailType mailType) {
    this.mailType = mailType;
  }

  /**
   * @param receiveDate the receiveDate to set
   */
  public void setReceiveDate(long receiveDate) {
    this.receiveDate = receiveDate;
  }

  /**
   * @param headerValues the headerValues to set
   */
  public void setHeaderValues(Map<String, String> headerValues) {
    this.headerValues = headerValues;
  }

  /**
   * @param possibleTicketIdFromAttachment the possibleTicketIdFromAttachment to set
   */
  public void setPossibleTicketIdFromAttachment(String possibleTicketIdFromAttachment) {
    this.possibleTicketIdFromAttachment = possibleTicketIdFromAttachment;
  }

  /**
   * @param receiver the receiver to set
   */
  public void setReceiverMail(String receiver) {
    this.receiver = receiver;
  }

  /**
   * @param receiverCC the receiverCC to set
   */
  public void setReceiverCCMail(String receiverCC) {
    this.receiverCC = receiverCC;
  }

  /**
   * comments from the extraction of body and attachment parts
   *
   * @return the acknowledge string
   */
  public String getAcknowledgeString() {
    return acknowledgeString;
  }

  /**
   * comments from the extraction of body and attachment parts
   *
   * @param acknowledgeString
   */
  public void setAcknowledgeString(String acknowledgeString) {
    this.acknowledgeString = acknowledgeString;
  }

  /**
   * set in Mail checker part
   *
   * @return true when an error occoured on reading attachments
   */
  public boolean isErrorInAttachments() {
    return errorInAttachments;
  }

  /**
   * set in Mail checker part
   *
   * @param errorInAttachments true when an error occoured on reading attachments
   */
  public void setErrorInAttachments(boolean errorInAttachments) {
    this.errorInAttachments = errorInAttachments;
  }
}
