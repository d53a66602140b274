package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Per-mail working state built from RawReadMailData and changed by triggers. backup and
 * restoreFromBackup let those changes be rolled back.
 */
public class ProcessingMailData {

  private Integer ticketStatusChangedByTrigger = null;

  private long receivedDate;

  private String senderMail;

  private String senderName;

  private String recipient;

  private MutableReaStepText contentText;

  private String subject;

  private MutableTicketData changedticketFields = new MutableTicketData();

  private MutableUserData changedUserFields = new MutableUserData();

  private Integer ticketId;

  private Map<String, String> customParameterMap = new HashMap<String, String>();

  private ResponseType responseType = new ResponseType();

  private UserAccount senderUserAccount;

  private boolean isBounceMail;

  private boolean newUserCanBeCreated;

  private EmailAccount readInAccount;

  /**
   * Snapshot taken by backup(); null when none exists or after a restore.
   */
  private ProcessingMailData backup;

  private String acknowledgeString;

  /**
   * 0 means no date was set by a trigger.
   */
  private long wiedervorlageDate;

  private GUID fallbackOwnerGUID;

  /**
   * Copy all the necessary data from the RawData object to this one
   *
   * @param emailAccount
   * @param rawData
   */
  public ProcessingMailData(@Nonnull EmailAccount emailAccount, RawReadMailData rawData) {
    this.readInAccount = emailAccount;

    // Never null, since RawReadMailData returns "" for a missing sender.
    setSenderMail(rawData.getSenderMail());
    setSenderName(rawData.getSenderName());
    setRecipient(rawData.getReceiverMail());
    setSubject(rawData.getSubject());
    // A resource id of 0 means none, so the resource field is removed.
    setResourceId(emailAccount.getResID() == 0 ? null : emailAccount.getResID());

    // Content counts as HTML only for MailType.HTML.
    setContentText(MutableReaStepText.of(rawData.getContent(), rawData.getMailType() == MailType.HTML));

    // The mail's own receive date is used only when MAIL_USE_RECEIVED_DATE is on; otherwise the
    // processing time is used.
    long received = EmailReader_HDProcessing.MAIL_USE_RECEIVED_DATE.get() ? rawData.getReceiveDate() : System.currentTimeMillis();

    setReceivedDate(received);

    setAcknowledgeStringIfNotSetYet(rawData.getAcknowledgeString());

    setNewUserCanBeCreated(emailAccount.getNewUser());
  }

  private ProcessingMailData() {

  }

  /**
   * The resource lives in the ticket fields. Trigger changes to that field and backup/restore
   * therefore also affect getResourceId.
   */
  private void setResourceId(@Nullable Integer resId) {
    if (resId == null) {
      changedticketFields.remove(Tickets.FIELD_RESOURCE_GUID);
    } else {
      changedticketFields.put(Tickets.FIELD_RESOURCE_GUID, HDUsersAndGroups.getResourceGroupUUID(resId));
    }
  }

  /**
   * @param ticketStatus
   */
  public void setTicketStatusChangedByTrigger(Integer ticketStatus) {
    this.ticketStatusChangedByTrigger = ticketStatus;
  }

  /**
   * @param receivedDate
   */
  public void setReceivedDate(long receivedDate) {
    this.receivedDate = receivedDate;
  }

  /**
   * @param senderMail
   */
  public void setSenderMail(@Nonnull String senderMail) {
    this.senderMail = senderMail;
  }

  /**
   * @param senderName
   */
  public void setSenderName(@Nullable String senderName) {
    // Null stays null; any other name is trimmed.
    this.senderName = senderName != null ? senderName.trim() : null;
  }

  /**
   * @param recipient
   */
  public void setRecipient(String recipient) {
    this.recipient = recipient;
  }

  /**
   * @param contentText
   */
  public void setContentText(MutableReaStepText contentText) {
    this.contentText = contentText;
  }

  /**
   * @param subject
   */
  public void setSubject(String subject) {
    this.subject = subject;
  }

  /**
   * @return the ticket status set by a trigger or null
   */
  public Integer getTicketStatusChangedByTrigger() {
    return ticketStatusChangedByTrigger;
  }

  @Nonnull
  public String getSenderMail() {
    return senderMail;
  }

  /**
   * @return the recipient
   */
  @Nonnull
  protected String getRecipient() {
    return recipient;
  }

  /**
   * @return the receivedDate
   */
  public long getReceivedDate() {
    return receivedDate;
  }

  /**
   * @return the senderName
   */
  @Nullable
  public String getSenderName() {
    return senderName;
  }

  /**
   * @return the contentText
   */
  @Nonnull
  public MutableReaStepText getContentText() {
    return contentText;
  }

  /**
   * @return the subject
   */
  @Nullable
  public String getSubject() {
    return subject;
  }

  /**
   * This is filled by the triggers for creating or change/append tickets
   *
   * @return the changed ticket fields
   */
  @Nonnull
  public MutableTicketData getChangedTicketFields() {
    return changedticketFields;
  }

  /**
   * @return the ticketid
   */
  @Nullable
  public Integer getTicketId() {
    return this.ticketId;
  }

  /**
   * @param ticketId the ticketId to set
   */
  public void setTicketId(Integer ticketId) {
    // Null and 0 are accepted; only negative ids are rejected.
    if (ticketId != null && ticketId < 0) {
      throw new IllegalArgumentException(String.valueOf(ticketId));
    }
    this.ticketId = ticketId;
  }

  /**
   * @return the resourceId
   */
  @Nullable
  public GUID getResourceId() {
    return changedticketFields.get(Tickets.FIELD_RESOURCE_GUID);
  }

  /**
   * a list of key value pairs from the $$ helpdesk("key","value") mechanism
   *
   * @return the custom parameters
   */
  public Map<String, String> getCustomParameterMap() {
    return customParameterMap;
  }

  /**
   * @return the responseType
   */
  @Nonnull
  public ResponseType getResponseType() {
    return responseType;
  }

  /**
   * @return the user account of the sender or null
   */
  @Nullable
  public UserAccount getSenderUserAccount() {
    return senderUserAccount;
  }

  /**
   * we set here explicitly (and not in constructor) to avoid calling this method by mistake ...
   *
   * @param userObject the userObject to set
   */
  public void setSenderUserAccountAndUpdateSenderName(@Nonnull UserAccount userObject) {
    // The annotation is not enforced at runtime, so null is rejected explicitly.
    if (userObject == null) {
      throw new IllegalArgumentException();
    }
    this.senderUserAccount = userObject;
    // The sender name is replaced by the account's trimmed display name.
    this.setSenderName(userObject.getDisplayName());
  }

  /**
   * @return the newUserCanBeCreated
   */
  public boolean isNewUserCanBeCreated() {
    return newUserCanBeCreated;
  }

  /**
   * @param newUserCanBeCreated the newUserCanBeCreated to set
   */
  public void setNewUserCanBeCreated(boolean newUserCanBeCreated) {
    this.newUserCanBeCreated = newUserCanBeCreated;
  }

  /**
   * @return received emailaccount, here preset and still in use
   */
  @Nonnull
  public EmailAccount getReadInAccount() {
    return readInAccount;
  }

  /**
   * a mail could be identified as a Bounce Mail in the check for automail
   *
   * @return the isBounceMail
   */
  public boolean isBounceMail() {
    return isBounceMail;
  }

  /**
   * @param isBounceMail the isBounceMail to set
   */
  public void setBounceMail(boolean isBounceMail) {
    this.isBounceMail = isBounceMail;
  }

  /**
   * do create a backup to be able to reset certain data
   */
  public void backup() {
    // Mutable containers and content are copied so later edits do not reach the snapshot; other
    // fields are copied by reference. responseType is shared, so suppress flags set after backup
    // stay set after restore. acknowledgeString, wiedervorlageDate and fallbackOwnerGUID are not
    // part of the snapshot.
    backup = new ProcessingMailData();

    // safe copy
    backup.changedticketFields = new MutableTicketData();
    backup.changedticketFields.putAll(changedticketFields);
    backup.changedUserFields = new MutableUserData();
    changedUserFields.getIncludedFields().forEach(f -> { // copy each included field with its value
      backup.changedUserFields.put(f, changedUserFields.get(f));
    });
    // Rebuilt from text and HTML flag so edits to the live content leave the snapshot unchanged.
    backup.contentText = MutableReaStepText.of(contentText.getText(), contentText.isHtml());
    backup.customParameterMap = new HashMap<String, String>(customParameterMap);

    // read only values or unchanged no null problem
    backup.isBounceMail = isBounceMail;
    backup.newUserCanBeCreated = newUserCanBeCreated;
    backup.readInAccount = readInAccount;
    backup.receivedDate = receivedDate;
    backup.responseType = responseType;
    backup.senderMail = senderMail;
    backup.senderName = senderName;
    backup.senderUserAccount = senderUserAccount;
    backup.subject = subject;
    backup.ticketId = ticketId;
    backup.ticketStatusChangedByTrigger = ticketStatusChangedByTrigger;
  }

  /**
   * do reset all changed data and copy data from the backup
   */
  public void restoreFromBackup() {
    // Each backup can be restored once. The snapshot's objects become the live ones and the backup
    // is cleared, so another restore needs a new backup().
    if (backup == null) {
      throw new IllegalStateException("Kein Backup angelegt!");
    }
    changedticketFields = backup.changedticketFields;
    changedUserFields = backup.changedUserFields;
    contentText = backup.contentText;
    customParameterMap = backup.customParameterMap;

    isBounceMail = backup.isBounceMail;
    newUserCanBeCreated = backup.newUserCanBeCreated;
    readInAccount = backup.readInAccount;
    receivedDate = backup.receivedDate;
    responseType = backup.responseType;
    senderMail = backup.senderMail;
    senderName = backup.senderName;
    senderUserAccount = backup.senderUserAccount;
    subject = backup.subject;
    ticketId = backup.ticketId;
    ticketStatusChangedByTrigger = backup.ticketStatusChangedByTrigger;

    backup = null;
  }

  /**
   * mutable field to store user data
   *
   * @return the changed user fields
   */
  public MutableUserData getChangedUserFields() {
    return changedUserFields;
  }

  /**
   * the message that will go into the log
   *
   * @return the acknowledge string
   */
  public String getAcknowledgeString() {
    return acknowledgeString;
  }

  /**
   * the message that will go into the log
   *
   * @param acknowledgeString
   */
  public void setAcknowledgeStringIfNotSetYet(String acknowledgeString) {
    // The first non-null value wins. A null argument leaves the field open for a later call.
    if (this.acknowledgeString == null) {
      this.acknowledgeString = acknowledgeString;
    }
  }

  /**
   * set the wiedervorlage datum here in addition to the usual changedticketfields because the changedTicketFields are overwritten by the defaults at ticket creation.
   *
   * @param time
   */
  public void setWiedervorlageDateByTrigger(long time) {
    this.wiedervorlageDate = time;
  }

  /**
   * @see #setWiedervorlageDateByTrigger
   * @return the wiedervorlage datum or 0
   */
  public long getWiedervorlageDateChangedByTrigger() {
    return wiedervorlageDate;
  }

  /**
   * set a fallback account for tickets owner when the account in the account field is eighter not a valid helpdesk user or no value
   *
   * @param fallbackOwnerGUID
   */
  public void setFallbackAccountForTicketOwner(GUID fallbackOwnerGUID) {
    this.fallbackOwnerGUID = fallbackOwnerGUID;
  }

  /**
   * @return the fallback account for the ticket owner or null
   */
  public GUID getFallbackOwnerGUID() {
    return fallbackOwnerGUID;
  }

}
