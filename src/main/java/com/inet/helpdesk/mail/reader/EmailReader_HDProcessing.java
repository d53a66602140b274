/*
 * Turns one mail read from a configured account into either an answer on an existing ticket or a
 * new ticket, and returns a ReadMailResult that tells the caller what to do with the mail.
 * readMail drives the whole path. It validates the sender and may hand the mail to another
 * account. It then flags bounces and auto responses, seeds account default ticket fields, and
 * searches several sources in order for a ticket id. Finally it branches to the existing-ticket
 * path (blacklist, status and permission checks, then an action) or the new-ticket path (find or
 * create the sender's user, then create the ticket). State shared across calls is the caller's set
 * of processed ticket ids, the duplicate checker, the user counter in EmailReader_Main and this
 * instance's trigger handler.
 */
package com.inet.helpdesk.mail.reader;

import com.inet.config.ConfigKey;
import com.inet.config.ConfigValue;
import com.inet.editor.HtmlConverter;
import com.inet.error.PersistenceException;
import com.inet.helpdesk.config.AliasMapper;
import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailAccountList;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.data.TicketDataConnector;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryManager;
import com.inet.helpdesk.core.ticketmanager.fields.category.CategoryVO;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationManager;
import com.inet.helpdesk.core.ticketmanager.fields.location.LocationVO;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityManager;
import com.inet.helpdesk.core.ticketmanager.fields.priority.PriorityVO;
import com.inet.helpdesk.core.ticketmanager.fields.status.StatusManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.helpdesk.logging.MailErrorEventLog;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.ticketmanager.access.TicketActionCheckerImpl;
import com.inet.helpdesk.ticketmanager.extensions.CreateTicketFromMailExtension;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.html.css.HTML;
import com.inet.id.GUID;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.logging.Logger;
import com.inet.search.SearchResult;
import com.inet.search.command.SearchCommand;
import com.inet.search.command.SearchCondition;
import com.inet.search.command.SearchExpression;
import com.inet.search.index.IndexSearchEngine;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.user.MutableUserData;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountScope;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.Closeable;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListResourceBundle;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import srv.HdLicenseObserver;
import srv.ServerUtilities;
import srv.mail.AutoMail;
import srv.mail.BlackListHandler;
import srv.mail.CombinationCheck;
import srv.mail.DeliveryStatusInformation;
import srv.mail.Mail;
import srv.mail.TicketIdIdentifier;

/**
 * readMail is the only public entry point, and every other method here is a private step called
 * from it, directly or indirectly.
 */
public class EmailReader_HDProcessing {

  /** Ignored tag for email processing. */
  public static final Map<HTML.Tag, Boolean> IGNORE_MAP = new HashMap<>();
  /**
   * Logger for the mail section.
   */
  public static final Logger LOGGER = LogManager.getLogger("Mail");

  /**
   * Holds the name of a custom ticket field. checkForForeignKeyTicket resolves it through
   * AliasMapper, and a name that resolves to nothing disables foreign key matching.
   */
  private static final ConfigValue<String> FOREIGN_KEY_COLUMN = new ConfigValue<>(HDConfigKeys.FOREIGN_KEY_COLUMN);
  public static final ConfigValue<Boolean> MAIL_USE_RECEIVED_DATE = new ConfigValue<>(HDConfigKeys.MAIL_USE_RECEIVED_DATE);

  /**
   * Global sender address, used by sendErrorToSender only when the reading account's own sender
   * data cannot be put into the mail parameters. If it is empty, no error mail is sent on that
   * path.
   */
  private static final ConfigValue<String> MAIL_FROM = new ConfigValue<>(ConfigKey.MAIL_SENDER);
  // config keys
  private static final ConfigValue<Boolean> MAIL_ANFRAGEN_USER =
      new ConfigValue<>(HDConfigKeys.MAIL_ANFRAGEN_USER);
  /**
   * When true, readMail asks checkMultipleAccountsMail whether a mail addressed to several
   * configured accounts belongs to a different account.
   */
  private static final ConfigValue<Boolean> MAIL_COMBINE_MAILS_MULTIPLE_ACCOUNTS =
      new ConfigValue<>(HDConfigKeys.MAIL_COMBINE_MAILS_TO_MULTIPLE_ACCOUNTS);
  /**
   * Only the exact value "html" selects the .html template suffix for the new-ticket auto mail;
   * any other value selects .txt.
   */
  private static final ConfigValue<String> MAIL_FORMAT =
      new ConfigValue<>(HDConfigKeys.MAIL_FORMAT);
  /**
   * When true, a detected auto response suppresses ticket actions as well as mails. When false,
   * detection falls through to the no-reply checks, which can still suppress mails, for example
   * because an Auto-Submitted value of "auto-replied" is also not "no".
   */
  private static final ConfigValue<Boolean> MAIL_SUPRESS_ACTION_OF_AUTO_REPONSE =
      new ConfigValue<>(HDConfigKeys.MAIL_SUPRESS_ACTIONS_OF_AUTOMATIC_RESPONSES);
  /**
   * Maps the seven custom ticket fields to their alias names, filled once in the static block
   * below.
   */
  private static final HashMap<TicketField<String>, String> FIELD_TO_ALIAS_NAMES;
  static {
    // The map is passed as the third argument to HtmlConverter.getCompactHtmlText in
    // compressContentTextIfIsHtml, so the BASE tag entry applies to every HTML mail body.
    IGNORE_MAP.put(HTML.Tag.BASE, Boolean.FALSE);
    // Double-brace initialization: the map is an anonymous HashMap subclass whose instance
    // initializer adds the entries.
    FIELD_TO_ALIAS_NAMES = new HashMap<TicketField<String>, String>() {
      {
        put(Tickets.FIELD_CUSTOM_1, "auftragfrei1");
        put(Tickets.FIELD_CUSTOM_2, "auftragfrei2");
        put(Tickets.FIELD_CUSTOM_3, "auftragfrei3");
        put(Tickets.FIELD_CUSTOM_4, "auftragfrei4");
        put(Tickets.FIELD_CUSTOM_5, "auftragfrei5");
        put(Tickets.FIELD_CUSTOM_6, "auftragfrei6");
        put(Tickets.FIELD_CUSTOM_7, "auftragfrei7");
      }
    };
  }
  /**
   * Loaded once at class initialization with the JVM default locale.
   * replaceEmptyContentTextWithMsg reuses its base bundle name to load the sender's language, and
   * this bundle is the fallback when that lookup fails.
   */
  public static ListResourceBundle EMAILSLANGRESS = (ListResourceBundle) ListResourceBundle.getBundle("lang.EMailMsg", Locale.getDefault());

  /**
   * One handler per reader instance. It scans the body for parameters, runs the MAIL_NEW_IN and
   * MAIL_IN triggers, reverts trigger changes, and writes ticket values into auto mail parameter
   * maps.
   */
  private TriggerAndParameterHandler triggerAndParameterHandler = new TriggerAndParameterHandler();

  /**
   * Processes a single read mail: either adds it to an existing ticket or creates a new ticket.
   *
   * @param receivedMail the raw mail data
   * @param sameEmailsChecker checker for duplicated mails
   * @param emailAccount the account the mail was read from
   * @param idsOfTicketAlreadyProcessed ids of tickets already touched in this run
   * @return the result of the processing
   */
  public ReadMailResult readMail(RawReadMailData receivedMail, CombinationCheck sameEmailsChecker, EmailAccount emailAccount, Set<Integer> idsOfTicketAlreadyProcessed) {
    // 1. parse account into an mailData object which holds all data to process the mail
    ProcessingMailData mailData = new ProcessingMailData(emailAccount, receivedMail);

    // mailData is built before the try so the catch blocks can still pass it to sendErrorToSender.
    // An exception thrown by the ProcessingMailData constructor is therefore not caught here.
    try {
      String senderMail = mailData.getSenderMail();
      // An empty sender passes this check. Only a non-empty address that fails
      // Mail.testEmailAddressString is dropped, without any reply.
      if (senderMail.length() > 0 && !Mail.testEmailAddressString(senderMail)) {
        LOGGER.warn("Emailreader: " + senderMail + " Absender wird nicht akzeptiert.");
        return ReadMailResult.ERROR_DROP_MAIL;
      }

      // The account check runs only when the config flag is on. Returning SUCCESS_REMOVE_MAIL
      // removes the mail from this account only, because checkMultipleAccountsMail returned true
      // and another configured account is also a recipient.
      if (MAIL_COMBINE_MAILS_MULTIPLE_ACCOUNTS.get() && checkMultipleAccountsMail(mailData, emailAccount)) {
        // we will read this mail with the correct account -> unread and delete
        LOGGER.info(String.format("[%s] Duplicated mail from %s To %s will be read by other account.",
                emailAccount.getAccount(), senderMail, mailData.getRecipient()));
        return ReadMailResult.SUCCESS_REMOVE_MAIL;
      }

      // 2. collect data
      checkIfIsBounceMailOrAutoResponseMail(receivedMail, mailData);

      // Defaults are put before the ticket id search, so values written later by the parameter
      // scan or the trigger replace them. For existing tickets, dropDefaultvaluesFromModel removes
      // the values that were left unchanged.
      setDefaultValuesInModel(mailData);

      // This call may also change the subject (foreign key removal), the changed ticket fields and
      // the custom parameter map, and not just the ticket id.
      _determineTicketId_loadParameters_runNEW_IN_TRIGGER(mailData, receivedMail, sameEmailsChecker, emailAccount);

      // HTML is compacted only after the parameter scan inside the previous call, so parameters
      // are read from the uncompressed body.
      compressContentTextIfIsHtml(mailData);

      // 3 make decisions to work with the mail information
      boolean validMail;
      // A null id after the search means no source matched, so a new ticket is created.
      if (mailData.getTicketId() != null) {
        validMail = _mailForExistingTicket(mailData, receivedMail, idsOfTicketAlreadyProcessed);
      } else {
        validMail = _mailForNewTicket(mailData, receivedMail, sameEmailsChecker);
      }

      // For a new ticket, _mailForNewTicket has set the id by now. Recording it lets a later mail
      // to the same ticket in this run reach _applyActionEmailAnswer with auto mails set to NEVER.
      if (validMail) {
        // include a new or touched ticket into the list
        idsOfTicketAlreadyProcessed.add(mailData.getTicketId());
        return ReadMailResult.SUCCESS_REMOVE_MAIL;
      } else {
        return ReadMailResult.ERROR_DROP_MAIL;
      }
    } catch (PersistenceException dbError) {
      LOGGER.error(dbError);
      return ReadMailResult.ERROR_STOP_READING;
    } catch (Throwable th) {
      LOGGER.error("Fehler beim einlesen einer Email");
      LOGGER.error(th);
      this.sendErrorToSender(th.getMessage(), mailData, receivedMail, 14);
      return ReadMailResult.ERROR_MOVE_MAIL_TO_ERROR_FOLDER(th.getMessage());
    }
  }

  /**
   * Returns true only if there are at least two configured accounts, the recipient field holds
   * several ';'-separated addresses, and another configured account's address comes before this
   * account's own address. Example: recipients "a@x;b@x", read by account b@x, with a@x also
   * configured, gives true at "a@x". Account a@x gets false at its own first address, so only one
   * account processes the mail.
   */
  private boolean checkMultipleAccountsMail(ProcessingMailData mailData, EmailAccount emailAccount) {
    EmailAccountList emailAccountList = EmailReader_Main.MAIL_ACCOUNTS.get();
    // With one account, no other reader could take the mail.
    if (emailAccountList.size() < 2) {
      return false;
    }

    String receiver = mailData.getRecipient();
    String[] receivers = receiver.split(";");
    // A single recipient leaves nothing to hand over.
    if (receivers.length == 1) {
      return false;
    }

    // The loop returns at the first address that matches any configured account, so the order of
    // recipients decides which account keeps the mail.
    for (String address : receivers) {
      // check if own account is in receiver list
      if (emailAccount.getAccountEmailAddress() != null
              && emailAccount.getAccountEmailAddress().equalsIgnoreCase(address)) {
        return false; // normal read process
      } else {
        // check if other account is in receiver list to avoid deletion of emails to others
        boolean isA_HD_Address = emailAccountList.stream().anyMatch((account)
                -> account.getAccountEmailAddress() != null
                && account.getAccountEmailAddress().equalsIgnoreCase(address)
        );
        if (isA_HD_Address) {
          return true;
        }
      }
    }
    // None of the recipients is a configured account, so this account reads the mail normally.
    LOGGER.debug("Cannot find own account in receiver addresses: " + receiver);
    return false;
  }

  /**
   * Runs in three stages. A delivery status attachment marks a bounce and suppresses all mails.
   * Otherwise, auto response headers may suppress mails and actions. The last stage looks for
   * list, loop and no-reply signs, which suppress mails only.
   */
  private void checkIfIsBounceMailOrAutoResponseMail(RawReadMailData mailData, ProcessingMailData model) {
    for (AttachedFile anl : mailData.getAttachments()) {
      // The first delivery status part is enough, and the return skips all header checks, because
      // a bounce already has every mail suppressed.
      if (anl.isDeliveryStatusPart()) {
        model.setBounceMail(true);
        model.getResponseType().suppressAllMails();
        return;
      }
    }
    // now look if this could be a vacation or out of office mail
    Map<String, String> headers = mailData.getHeaderValues();

    boolean incomingMailSeemsToBeAutoResponse = false;
    String reasonForLog = "";
    // The value is compared exactly and case-sensitively, so only "auto-replied" counts here.
    // Other non-"no" values are caught in the second stage.
    if (getHeader(headers, "Auto-Submitted") != null && Objects.equals(getHeader(headers, "Auto-Submitted"), "auto-replied")) {
      incomingMailSeemsToBeAutoResponse = true;
      reasonForLog = "Header AutoSubmitted";
    } else if (getHeader(headers, "x-autorespond") != null) {
      incomingMailSeemsToBeAutoResponse = true;
      reasonForLog = "Header X-Autorespond";
    } else if (containsAny(headers, "Precedence", "bulk", "auto_reply", "list", "junk")) {
      incomingMailSeemsToBeAutoResponse = true;
      reasonForLog = "Header Precedence";
    } else if (containsAny(headers, "X-Precedence", "bulk", "auto_reply", "list", "junk")) {
      incomingMailSeemsToBeAutoResponse = true;
      reasonForLog = "Header X-Precedence";
    } else if (getHeader(headers, "X-Autoreply") != null) {
      incomingMailSeemsToBeAutoResponse = true;
      reasonForLog = "Header X-Autoreply";
    }
    // Ticket actions are suppressed only when the config flag is on. With the flag off, the method
    // goes on to the no-reply checks.
    if (incomingMailSeemsToBeAutoResponse && MAIL_SUPRESS_ACTION_OF_AUTO_REPONSE.get()) {
      LOGGER.info(String.format("No auto-mails or ticket-actions for mail from '%s' with subject '%s' because we found: '%s'", model.getSenderMail(), model.getSubject(), reasonForLog));
      model.getResponseType().suppressAllMails();
      model.getResponseType().suppressTicketActions();
      return;
    }

    boolean noAutoResponse = false;
    if (getHeader(headers, "Auto-Submitted") != null && !Objects.equals(getHeader(headers, "Auto-Submitted"), "no")) {
      noAutoResponse = true;
      reasonForLog = "Header AutoSubmitted";
    } else if (getHeader(headers, "List-Id") != null) {
      noAutoResponse = true;
      reasonForLog = "Header List-Id";
    } else if (getHeader(headers, "List-Unsubscribe") != null) {
      noAutoResponse = true;
      reasonForLog = "Header List-Unsubscribe";
    } else if (getHeader(headers, "Feedback-ID") != null) {
      noAutoResponse = true;
      reasonForLog = "Header Feedback-ID";
    } else if (getHeader(headers, "X-MSFBL") != null) {
      noAutoResponse = true;
      reasonForLog = "Header X-MSFBL";
    } else if (getHeader(headers, "X-Loop") != null) {
      noAutoResponse = true;
      reasonForLog = "Header X-Loop";
    }
    // This assumes a non-null sender. readMail has already called length() on it, so null would
    // have failed there first.
    String senderMail = model.getSenderMail().toLowerCase();
    // This chain is checked independently of the one above, so its reason overwrites the earlier
    // reason in the log. Example: "MAILER-DAEMON@host" is lowercased to "mailer-daemon@host" and
    // matches the last prefix check.
    if (containsAny(headers, "X-Auto-Response-Suppress", "DR", "AutoReply", "All")) {
      noAutoResponse = true;
      reasonForLog = "Header X-Auto-Response-Suppress";
    } else if (containsAny(headers, "Reply-To", "noreply", "no-reply", "no_reply")) {
      noAutoResponse = true;
      reasonForLog = "Reply-To header appears like no-reply";
    } else if (containsAny(headers, "From", "noreply", "no-reply", "no_reply")) {
      noAutoResponse = true;
      reasonForLog = "Email sender address appears like no-reply";
    } else if (senderMail.startsWith("postmaster") || senderMail.startsWith("systemadministrator") || senderMail.startsWith("mailer-daemon")) {
      noAutoResponse = true;
      reasonForLog = "Email sender is " + senderMail;
    }
    // Unlike the auto response case, ticket actions still run. Only mails are suppressed.
    if (noAutoResponse) {
      LOGGER.info(String.format("No auto-mails for mail from '%s' with subject '%s' because we found: '%s'", model.getSenderMail(), model.getSubject(), reasonForLog));
      model.getResponseType().suppressAllMails();
    }

  }

  /**
   * Returns false for an absent header. Otherwise it returns true at the first candidate found
   * anywhere in the lowercased value.
   */
  private boolean containsAny(Map<String, String> headers, String header, String... strings) {
    String val = getHeader(headers, header);
    if (val == null) {
      return false;
    }
    for (String ss : strings) {
      if (val.toLowerCase().contains(ss.toLowerCase())) {
        return true;
      }
    }

    return false;
  }

  /**
   * Only the header name is lowercased, not the value, so this lookup works only because the raw
   * mail stores its header map under lowercase keys. sendErrorToSender also looks up "message-id"
   * in lowercase.
   */
  private String getHeader(Map<String, String> headers, String header) {
    header = header.toLowerCase();
    return headers.get(header);
  }

  private void setDefaultValuesInModel(ProcessingMailData mailData) {
    mailData.getChangedTicketFields().putAll(defaultTicketValues(mailData.getReadInAccount()));
  }

  /**
   * Builds a new MutableTicketData on each call. This lets dropDefaultvaluesFromModel compare a
   * mail's fields against the same values that setDefaultValuesInModel inserted.
   */
  private MutableTicketData defaultTicketValues(EmailAccount account) {
    MutableTicketData mutableTicketData = new MutableTicketData();
    // The resource field is set only if the account's resource id resolves to a group. Otherwise
    // the field stays absent.
    UserGroupInfo resource = HDUsersAndGroups.getResource(account.getResID());
    if (resource != null) {
      mutableTicketData.put(Tickets.FIELD_RESOURCE_GUID, resource.getID());
    }

    // An account priority that does not resolve falls back to the system default priority, so the
    // priority field is always set.
    PriorityVO priorityVO = PriorityManager.getInstance().get(account.getPriority());
    if (priorityVO != null) {
      mutableTicketData.put(Tickets.FIELD_PRIORITY_ID, priorityVO.getId());
    } else {
      mutableTicketData.put(Tickets.FIELD_PRIORITY_ID,
              DefaultValueManagerImpl.getInstance().getPriorityDefault());
    }

    // A null category id is looked up as 0. A result with id 0 or less is ignored by the next
    // check, so no category field is set.
    CategoryVO categoryVO = CategoryManager.getInstance().get(account.getCategoryId() == null ? 0 : account.getCategoryId());

    if (categoryVO != null && categoryVO.getId() > 0) {
      mutableTicketData.put(Tickets.FIELD_CATEGORY_ID, categoryVO.getId());
    }
    return mutableTicketData;
  }

  private void compressContentTextIfIsHtml(ProcessingMailData mailData) {
    // Plain text bodies are left untouched. Only HTML is passed through the compaction with
    // IGNORE_MAP.
    if (mailData.getContentText().isHtml()) {
      String auftragsText = mailData.getContentText().getText();
      auftragsText = HtmlConverter.getCompactHtmlText(auftragsText, null, IGNORE_MAP);
      mailData.getContentText().setText(auftragsText);
    }
  }

  /**
   * Replaces an empty content text with the subject or, if there is no subject, with a "no body text" message.
   *
   * @param mailData the mail data
   */
  private void replaceEmptyContentTextWithMsg(ProcessingMailData mailData) {
    // The subject takes precedence over the localized message. The message is used only when the
    // subject is null or empty.
    if (mailData.getContentText().toVO().isEmpty()) {
      String subject = mailData.getSubject();
      if (subject != null && !subject.isEmpty()) {
        mailData.getContentText().setText(subject);
      } else {
        String noTextMsg;
        try {
          // The sender's language is read from the account. A bundle or key that is missing for
          // that locale raises MissingResourceException, which falls back to the default-locale
          // bundle.
          UserAccount user = mailData.getSenderUserAccount();
          if (user != null) {
            String language = user.getValue(HDUsersAndGroups.FIELD_LANGUAGE);
            noTextMsg = ListResourceBundle.getBundle(EMAILSLANGRESS.getBaseBundleName(), new Locale(language)).getString("NoBodyText");
          } else {
            noTextMsg = EMAILSLANGRESS.getString("NoBodyText");
          }
        } catch (MissingResourceException e) {
          noTextMsg = EMAILSLANGRESS.getString("NoBodyText");
        }
        mailData.getContentText().setText(noTextMsg);
        // The replacement text is plain, so the HTML flag that an empty HTML body may have set is
        // cleared.
        mailData.getContentText().setIsHtml(false);
      }
    }
  }

  private void setEmailPrefixIfNoUserFound(ProcessingMailData mailData) {
    if (mailData.getSenderUserAccount() == null) {
      // Only fills the acknowledge string if nothing set it earlier, so the deactivated-user or
      // new-user notes from _findOrCreateUserForNewTicket take precedence.
      mailData.setAcknowledgeStringIfNotSetYet("Email: " + mailData.getSenderMail());
    }
  }

  private void updateUserAccount(ProcessingMailData mailData) {
    UserAccount userAccount = mailData.getSenderUserAccount();
    // Writes the user fields collected from the mail, then reloads the account so the stored
    // sender account and sender name reflect the update.
    if (userAccount != null && !mailData.getChangedUserFields().isEmpty()) {
      UserManager.getInstance().updateUserData(userAccount.getID(), mailData.getChangedUserFields());
      mailData.setSenderUserAccountAndUpdateSenderName(UserManager.getInstance().getUserAccount(userAccount.getID()));
    }
  }

  /**
   * The search matches the email field. Because that field can hold several addresses, each
   * result's addresses are compared again, ignoring case. Preference order is: the first match,
   * then an active account over an inactive one, then, at equal activity, the account with fewer
   * addresses. Example: inactive A with 1 address loses to active B with 3, and active C with 2
   * loses to active D with 1.
   */
  private UserAccount getUserByMailAddress(String email) {
    if (email == null || email.length() == 0) {
      return null;
    }
    UserManager userManager = UserManager.getInstance();
    SearchCondition condition = new SearchCondition(UsersAndGroups.FIELD_EMAIL.getKey(),
            SearchCondition.SearchTermOperator.Equals, email);
    SearchResult<GUID> searchResult = userManager.search("",
            Arrays.asList(new SearchExpression[] { condition }), Collections.emptyList(), Integer.MAX_VALUE, null);
    List<UserAccount> matchedAccounts = searchResult.getEntries().stream()
            .map(entry -> userManager.getUserAccount(entry.getId()))
            .filter(Objects::nonNull).collect(Collectors.toList());
    UserAccount bestMatch = null;
    int bestMatchEmailCount = 0;
    for (UserAccount account : matchedAccounts) {
      String value = account.getValue(UsersAndGroups.FIELD_EMAIL);
      String[] addresses = Mail.convertToAddressArray(value);
      for (String address : addresses) {
        if (email.equalsIgnoreCase(address)) {
          if (bestMatch == null
                  || (!bestMatch.isActive() && account.isActive())
                  || (bestMatch.isActive() == account.isActive() && bestMatchEmailCount > addresses.length)) {
            bestMatch = account;
            bestMatchEmailCount = addresses.length;
            // Stops scanning this account's addresses once it becomes the best match. A matching
            // address that does not beat the current best lets the scan continue.
            break;
          }
        }
      }
    }
    return bestMatch;
  }

  /**
   * Sends an error auto mail to the sender of the mail, unless it is a bounce mail or error mails are suppressed.
   *
   * @param message Fehlermeldung
   * @param model the processed mail data
   * @param receivedMail the raw mail data
   * @param autoMailType die Automail-ID
   */
  private void sendErrorToSender(String message, ProcessingMailData model, RawReadMailData receivedMail, int autoMailType) {
    if (model.isBounceMail()) {
      return; // wir haben einen Bounce also nichts weiteres agieren
    }
    // A mail without a sender gets no error reply at all.
    if (model.getSenderMail() != null && model.getSenderMail().length() > 0) {
      if (model.getResponseType().isSuppressErrorMails()) {
        return;
      }
      // The ticket is loaded only when an id is known, and "aufid" is set only if that ticket
      // exists. The id may come from the mail even though the ticket is missing.
      TicketVO ticketVo = model.getTicketId() == null ? null : TicketManager.getReaderForSystem().getTicket(model.getTicketId());
      EmailAccount emailAccount = model.getReadInAccount();
      Map<String, String> parameterMap = new HashMap<>(model.getCustomParameterMap());
      if (model.getTicketId() != null && ticketVo != null) {
        parameterMap.put("aufid", String.valueOf(model.getTicketId()));
      }
      // The message text is extended with the sender and the reading account so the receiver can
      // see which mailbox rejected the mail.
      parameterMap.put("the message", message + "\n\nFrom: " + model.getSenderMail() + "\nTo: " + emailAccount.getAccount());
      String sender = model.getSenderMail();
      if (StringFunctions.isEmpty(sender)) {
        sender = receivedMail.getSenderMail();
      }
      parameterMap.put("e-mail empfaenger", sender);
      // Header keys are stored lowercase, so the name is lowercased before lookup. Threading and
      // the reply subject are set only when the original has a Message-ID.
      String messageId = receivedMail.getHeaderValues().get("Message-ID".toLowerCase());
      if (messageId != null && !messageId.isEmpty()) {
        parameterMap.put("In-Reply-To", messageId);
        String subject = receivedMail.getSubject();
        // The prefix check is case-sensitive. "Printer broken" becomes "Re: Printer broken", while
        // "AW: Printer broken" stays unchanged.
        if (subject != null && !subject.startsWith("Re:") && !subject.startsWith("AW:")) {
          parameterMap.put("derbetreff_manual", "Re: " + subject);
        }
      }

      // If the account's own sender can be put, the map is sent as built. Otherwise the global
      // MAIL_FROM is used, and if that is empty, no mail is sent.
      if (!AutoMail.putAbsenderFrom(parameterMap, emailAccount.getFrom(), emailAccount.getFromName())) {
        String str = MAIL_FROM.get();
        if (str.length() > 0) {
          parameterMap.put("name absender", "HelpDesk");
          parameterMap.put("e-mail absender", str);
          if (receivedMail.getReceiverMail() != null) {
            parameterMap.put("e-mail empfaenger", receivedMail.getReceiverMail());
          }
          if (receivedMail.getReceiverCCMail() != null) {
            parameterMap.put("e-mail cc", receivedMail.getReceiverCCMail());
          }
          triggerAndParameterHandler.writeTicketValuesIntoMap(parameterMap, model, ticketVo);
          Mail.send(parameterMap, autoMailType, null); // mail senden
        }
      } else {
        Mail.send(parameterMap, autoMailType, null); // mail senden
      }
    }
  }

  /**
   * Sends auto mail type 16 with the sender as the "blacklist" value. Unlike sendErrorToSender, it
   * checks neither bounce state nor suppression flags.
   */
  private void sendErrorAboutMailLoop(ProcessingMailData mailData, TicketVO ticketVo) {
    Map<String, String> parameterMap = new HashMap<>(mailData.getCustomParameterMap());
    parameterMap.put("blacklist", mailData.getSenderMail());
    parameterMap.put("aufid", String.valueOf(mailData.getTicketId()));

    triggerAndParameterHandler.writeTicketValuesIntoMap(parameterMap, mailData, ticketVo);

    Mail.send(parameterMap, 16, null); // mail senden
  }

  /**
   * Ticket id sources in priority order are: parameter scan, MAIL_NEW_IN trigger, foreign key
   * header search, "local key" header, attachment, subject, and finally the duplicate check. Each
   * later source is used only while the id is still null.
   */
  private void _determineTicketId_loadParameters_runNEW_IN_TRIGGER(ProcessingMailData mailData, RawReadMailData rawData, CombinationCheck sameEmailsChecker, EmailAccount emailAccount) {
    // The duplicate checker is queried first, before checkForForeignKeyTicket can strip the
    // foreign key from the subject, but its answer is used only as the last source.
    Integer ticketIdFromDuplicateMailCheck = sameEmailsChecker.gotTheSameBefore(mailData.getSubject(), emailAccount, mailData.getSenderMail());

    // The parameter scan may already set the ticket id, which is why the trigger below runs only
    // when no id has been found.
    triggerAndParameterHandler.lookForParametersInAuftragsText(mailData);

    boolean revertModelIfFoundTicketId = false;
    if (mailData.getTicketId() == null) {
      // The trigger runs on the assumption of a new ticket. Its return value says whether its
      // model changes must be undone if an id turns up later.
      revertModelIfFoundTicketId = triggerAndParameterHandler._runMail_NEW_IN_TRIGGER(mailData, rawData);
    }

    Map<String, String> mailHeader = rawData.getHeaderValues();

    // look for a ticket with the foreign key from the mail header
    Integer aufIdFromForeignKey = this.checkForForeignKeyTicket(mailHeader, mailData);
    if (mailData.getTicketId() == null) {
      mailData.setTicketId(aufIdFromForeignKey);
    }

    // wir wollen auch gerne den mailserver das letzte wort geben
    if (mailData.getTicketId() == null) {
      String testSubject = mailHeader.get("local key"); // Es mag sein, dass wir hier noch einen nicht eindeutigen Auftrag haben
      if (testSubject != null) {
        // testForIDs returns a plain int here, and only a positive value is taken as an id.
        int testForIDs = TicketIdIdentifier.testForIDs(testSubject);
        if (testForIDs > 0) {
          mailData.setTicketId(testForIDs);
        }
      }
    }

    // The attachment is searched only for mails already marked with suppressed auto mails, such as
    // bounces and auto responses.
    if (mailData.getTicketId() == null // we need to look deeper into this mail to find the ticket id
            && mailData.getResponseType().isSuppressAutoMails()
            && rawData.getPossibleTicketIdFromAttachment() != null) {
      // try to identify ticket id from attachment
      int ticketIdFromErrorResponse = TicketIdIdentifier.testForIDs(rawData.getPossibleTicketIdFromAttachment());
      if (ticketIdFromErrorResponse > 0) {
        // we have ticket Id
        mailData.setTicketId(ticketIdFromErrorResponse);
      }
    }

    // letzte moeglichkeit ID is Subject suchen
    if (mailData.getTicketId() == null) {
      String testSubject = mailData.getSubject(); // damit auch die Rückgabe von Automail entschlüsselt wird gilt subject
      Integer ticketIdFromSubject = TicketIdIdentifier.testForIDs(testSubject);
      // The subject result is an Integer here. Unlike the other checks, this one accepts 0.
      if (ticketIdFromSubject != null && ticketIdFromSubject >= 0) {
        mailData.setTicketId(ticketIdFromSubject);
      }
    }
    // ja nee moment vielleicht hat doch der Return der zweiten Bedingung zugeschlagen, auch wenn wir eigentlich einen Auftrag anlegen wollen
    if (mailData.getTicketId() == null) {
      mailData.setTicketId(ticketIdFromDuplicateMailCheck);
    }

    // falls wir einen Aufrauf haben, rueckgaengig machen, was der Trigger geaendert hat
    if (mailData.getTicketId() != null && revertModelIfFoundTicketId) {
      triggerAndParameterHandler.revertChangesDoneByMAIL_NEW_IN_Trigger(mailData);
    }
  }

  /**
   * Applies only with a "foreign key" header and a resolvable custom field. The first occurrence
   * of the key is cut from the subject and the ends are trimmed. Example: "Order ABC-7 failed"
   * with key "ABC-7" becomes "Order  failed", keeping the inner double space. The subject is
   * written back, and the key is put into the custom field, even when the key is not found in the
   * subject.
   */
  private  Integer checkForForeignKeyTicket(Map<String, String> mailHeader, ProcessingMailData mailData) {
    String subjectString = mailData.getSubject();
    String foreignKeyColumnName = FOREIGN_KEY_COLUMN.get();
    TicketField<String> foreignKeyColumn = AliasMapper.getCustomTicketFieldForKey(foreignKeyColumnName);
    if (mailHeader.get("foreign key") != null && foreignKeyColumn != null) {
      String forKey = mailHeader.get("foreign key").toString();
      int index = subjectString.indexOf(forKey);
      if (index > -1) {
        subjectString = subjectString.substring(0, index) + subjectString.substring(forKey.length() + index);
        subjectString = subjectString.trim();
      }
      mailData.setSubject(subjectString);
      mailData.getChangedTicketFields().put(foreignKeyColumn, forKey);
      // Without a "local key" header, the ticket is found by searching the custom field. With one,
      // the key goes only into the custom parameters, null is returned, and the caller resolves
      // "local key" itself.
      if (mailHeader.get("local key") == null) {
        IndexSearchEngine<Integer> searchEngine = TicketManager.getReader().getSearchEngine();
        SearchExpression hasForeignKey = new SearchCondition(foreignKeyColumn.getKey(), SearchCondition.SearchTermOperator.Equals, forKey);
        List<Integer> ticketsWithForKey = new ArrayList<>(searchEngine.simpleSearch(new SearchCommand(new SearchExpression[] { hasForeignKey })));
        // The ids are sorted ascending and walked from the highest. The highest id is kept as a
        // fallback, and the highest open ticket replaces it. Example: [12, 40, 33] sorts to [12,
        // 33, 40]. If 40 is closed and 33 is open, the result is 33. If none is open, it is 40. An
        // empty search result gives null.
        Collections.sort(ticketsWithForKey);
        Integer matchingTicket = null;
        for (int i = ticketsWithForKey.size() - 1; i >= 0; i--) {
          Integer aufId = ticketsWithForKey.get(i);
          int status = TicketManager.getReaderForSystem().getTicket(aufId).getStatusID();
          if (matchingTicket == null) {
            matchingTicket = aufId;
          }
          if (Status.isOpenStatus(status)) {
            matchingTicket = aufId;
            break;
          }
        }
        return matchingTicket;
      } else {
        mailData.getCustomParameterMap().put("foreignKey", forKey);
      }
    }
    return null;
  }

  private boolean _mailForNewTicket(ProcessingMailData mailData, RawReadMailData rawData, CombinationCheck sameEmailsChecker) {
    // return false, if the account only accepts mails for existing tickets
    if (mailData.getReadInAccount().isOnlyAcceptEmailsForExistingTickets()) {
      // When the account accepts mails only for existing tickets, auto mail type 22 is sent unless
      // auto mails are suppressed, and the mail is dropped.
      if (!mailData.getResponseType().isSuppressAutoMails()) {
        this.sendErrorToSender("", mailData, rawData, 22);
      }
      return false;
    }
    // find or create the user account for the sender
    _findOrCreateUserForNewTicket(mailData);
    // The user lookup runs before the empty-body replacement because
    // replaceEmptyContentTextWithMsg reads the sender account's language.
    setEmailPrefixIfNoUserFound(mailData);

    // add subject and sender email, if body is empty
    replaceEmptyContentTextWithMsg(mailData);

    TicketVO ticket = _createNewTicket(mailData, rawData);
    mailData.setTicketId(ticket.getID());
    // Registers the new ticket with the duplicate checker, whose gotTheSameBefore answer is the
    // last ticket id source for later mails.
    sameEmailsChecker.noticeNewTicket(mailData.getSubject(), mailData.getReadInAccount(), mailData.getSenderMail(), ticket.getID());

    // automail, falls gewollt
    this._sendAutoMailToUserForNewTicket(mailData, ticket);
    return true;
  }

  /**
   * Resolves the sender's account, writes it into mailData, and may change stored user data.
   * Depending on what it finds, it can add the sender address to an account, set a fallback owner,
   * create an account (and possibly a location), or set an SLA priority.
   */
  private void _findOrCreateUserForNewTicket(ProcessingMailData mailData) {
    String senderMail = mailData.getSenderMail();

    UserAccount userAccount = this.getUserByMailAddress(senderMail);

    if (userAccount == null && senderMail == null || senderMail.trim().isEmpty()) {
      LOGGER.warn("Sender mail is empty, no account is created!");
      return;
    }
    if (userAccount == null || !userAccount.isActive()) {
      // benutzer mit gleichem namen suchen
      String compareString = senderMail.indexOf('@') > -1 ? senderMail.substring(0, senderMail.indexOf('@')) : senderMail;
      UserAccount secondBest = null;
      // hat die Email adresse irgendwie substring vom user
      UserAccount foundAccount = UserManager.getInstance().findActiveUserAccount("system", compareString);
      if (foundAccount != null && foundAccount.isActive()) {
        secondBest = foundAccount;
      } else {
        // then check with product
        foundAccount = UserManager.getInstance().findActiveUserAccount("product", compareString);
        if (foundAccount != null && foundAccount.isActive()) {
          secondBest = foundAccount;
        }
      }
      // An account found this way is adopted only if its email field holds no addresses. The
      // sender address is then stored on it. If it already has addresses, the current userAccount,
      // possibly the inactive one, stays.
      if (secondBest != null) {
        String emailData = secondBest.getValue(UsersAndGroups.FIELD_EMAIL);
        String[] emails = Mail.convertToAddressArray(emailData);
        // we can add the email address to the account
        if (emails.length == 0) {
          userAccount = secondBest;
          MutableUserData userData = new MutableUserData();
          userData.put(UsersAndGroups.FIELD_EMAIL, senderMail);
          UserManager.getInstance().updateUserData(userAccount.getID(), userData);
        }
      }
      // if no user account for mail found we will try to set a fallback account
      if (userAccount == null) {
        // look for fallback ownerGUID
        GUID fallbackOwnerGUID = mailData.getReadInAccount().getFallbackOwnerGUID();
        if (fallbackOwnerGUID != null) {
          UserAccount fallbackAccount = UserManager.getInstance().getUserAccount(fallbackOwnerGUID);
          if (fallbackAccount != null && fallbackAccount.isActive()) {
            mailData.setFallbackAccountForTicketOwner(fallbackOwnerGUID);
          }
        }
      }
    }

    MutableTicketData changedTicketFields = mailData.getChangedTicketFields();

    if (userAccount != null && !userAccount.isActive()) {
      LOGGER.debug(String.format("UserAccount %s to use is not active", userAccount.getDisplayName()));
    }
    // With an active account, custom user fields from the mail are written, and the reloaded
    // account replaces the local reference.
    if (userAccount != null && userAccount.isActive()) {
      // we have active user and use the account as owner for the ticket
      LOGGER.debug(String.format("Use UserAccount %s for the ticket", userAccount.getDisplayName()));
      mailData.setSenderUserAccountAndUpdateSenderName(userAccount);

      updateUserAccount(mailData);// now we update this account with custom fields of the mail
      userAccount = mailData.getSenderUserAccount();
    } else if (mailData.isNewUserCanBeCreated()) {
      LOGGER.debug(String.format("Create new UserAccount for the ticket"));
      if (HdLicenseObserver.getMaxUsers() > EmailReader_Main.usersCount.get() || HdLicenseObserver.getMaxUsers() == -1) {
        // An inactive account with this address blocks creation. Only an acknowledge note is set.
        if (userAccount != null) {
          mailData.setAcknowledgeStringIfNotSetYet("E-Mail von einem deaktivierten Benutzer: " + mailData.getSenderMail());
        } else {
          MutableUserData userData = mailData.getChangedUserFields();
          // +1 erhöhen, damit das Limit im mailReader nicht überschritten wird. Denn würde direkt gespeichert nach dem Speichern aktualisiert von 0 -> 1 wobei die 1 erst später kommen sollte
          EmailReader_Main.usersCount.set(EmailReader_Main.usersCount.get() + 1);

          // Without a supplied location, the domain after '@' is matched against location display
          // names, ignoring case. An unknown domain is added as a new location only if the account
          // allows it. Otherwise the field's default id is kept.
          if (!userData.containsField(HDUsersAndGroups.FIELD_LOCATION_ID)) {
            int locationId = HDUsersAndGroups.FIELD_LOCATION_ID.getDefaultValue();
            String locationName = mailData.getSenderMail();
            if (locationName.indexOf('@') > -1) {
              locationName = locationName.substring(locationName.indexOf('@') + 1);
            }
            final List<LocationVO> locList = LocationManager.getInstance().getAll(true);
            String location = locationName;
            final LocationVO locVo = locList.stream().filter(e
                    -> location.equalsIgnoreCase(e.getDisplayValue().toLowerCase()))
                    .findFirst().orElse(null);
            if (locVo == null) {
              if (mailData.getReadInAccount().getCreateDomain()) {
                try {
                  locationId = LocationManager.getInstance().add(new LocationVO(-1, locationName, null, null, null, 0, false));
                } catch (SQLException e1) {
                  // The SQLException is wrapped as unchecked. readMail's Throwable handler then
                  // moves the mail to the error folder.
                  throw new IllegalStateException(e1);
                }
              }
            } else {
              locationId = locVo.getId();
            }
            userData.put(HDUsersAndGroups.FIELD_LOCATION_ID, locationId);
          }
          // The display name is split only when no last name was supplied. "Doe, John" gives first
          // name "John" and last name "Doe", and "John Doe" gives "John" and "Doe". A separator at
          // index 0 or 1 does not count, so "J Doe" falls to the last case, where the whole name
          // becomes the last name, cut to 49 characters.
          if (userData.get(UsersAndGroups.FIELD_LASTNAME) == null) {
            String vorN = "";
            String nachN = "";
            String emailName = mailData.getSenderName();
            if (emailName == null) {
              emailName = "";
            }
            if (emailName.indexOf(", ") > 1) {
              vorN = emailName.substring(emailName.indexOf(' ') + 1);
              nachN = emailName.substring(0, emailName.indexOf(','));
            } else if (emailName.indexOf(' ') > 1) {
              vorN = emailName.substring(0, emailName.indexOf(' '));
              nachN = emailName.substring(emailName.indexOf(' ') + 1);
            } else if (emailName.indexOf('.') > 1 && emailName.indexOf('.') < emailName.indexOf('@')) {
              vorN = emailName.substring(0, emailName.indexOf('.'));
              nachN = emailName.substring(emailName.indexOf('.') + 1);
            } else {
              if (emailName.length() < 49) {
                nachN = emailName;
              } else {
                nachN = emailName.substring(0, 49);
              }
            }
            userData.put(UsersAndGroups.FIELD_FIRSTNAME, vorN);
            userData.put(UsersAndGroups.FIELD_LASTNAME, nachN);
          }

          // Applied after the split, so names supplied through mail parameters are also cut to 49
          // characters.
          this.limitToCharacters(UsersAndGroups.FIELD_FIRSTNAME, userData, 49);
          this.limitToCharacters(UsersAndGroups.FIELD_LASTNAME, userData, 49);

          userData.put(UsersAndGroups.FIELD_EMAIL, mailData.getSenderMail());
          userData.put(HDUsersAndGroups.FIELD_LANGUAGE, "xx");
          // create new useraccount
          userAccount = UserManager.getInstance().createUserAccount(UserAccountType.Standard, userData);
          mailData.setSenderUserAccountAndUpdateSenderName(userAccount);
          // message will be sent later
          mailData.setAcknowledgeStringIfNotSetYet(ServerUtilities.getLangMsgBundle("NewUser", EMAILSLANGRESS, userAccount.getDisplayName()));
        }
      }
    }
    // we have a user account?
    if (DefaultValueManagerImpl.getInstance().hasSlaSettings() && userAccount != null) {
      if (!this.triggerAndParameterHandler.trigger_MAIL_NEW_IN_Exists()) {// we do not have a trigger that will deal with this
        Integer slaPrioId = DefaultValueManagerImpl.getInstance().getDefaultPriorityID(userAccount);
        if (slaPrioId != null) {
          changedTicketFields.put(Tickets.FIELD_PRIORITY_ID, slaPrioId);
        }
      }
    }
  }

  /**
   * Null or short values are left as they are. A longer value is replaced by its first max
   * characters.
   */
  private void limitToCharacters(UserField<String> field, MutableUserData userData, int max) {
    String str = userData.get(field);
    if (str != null && str.length() > max) {
      userData.put(field, str.substring(0, max));
    }
  }

  /**
   * Creates a new ticket from the mail data.
   *
   * @param mailData the processed mail data
   * @param rawData the raw mail data
   * @return the created ticket
   */
  private TicketVO _createNewTicket(ProcessingMailData mailData, RawReadMailData rawData) {
    // Account will be checked using creator, if not set, check with owner
    GUID userId = mailData.getSenderUserAccount() != null
            ? mailData.getSenderUserAccount().getID()
            : UserManager.PRIVILEGED_ACCOUNT_ID;
    // now add the owner
    mailData.getChangedTicketFields().put(Tickets.FIELD_OWNER_GUID, mailData.getSenderUserAccount() != null
            ? mailData.getSenderUserAccount().getID()
            : mailData.getFallbackOwnerGUID()
    );
    mailData.getChangedTicketFields().putValidOrDefaultValue(Tickets.FIELD_SUBJECT, mailData.getSubject());
    ExtensionArguments in = ExtensionArguments.create();
    in.put(ExtensionArguments.EXTARG_EMAIL_DATA, new TMReceivedMailDataArgument(mailData, rawData));
    // Suppressed ticket actions prevent dispatching. Otherwise the ticket is dispatched if the
    // resource is available.
    in.put(ExtensionArguments.EXTARG_DISPATCH_NOW,
            mailData.getResponseType().isSuppressTicketActions()
            ? ExtensionArguments.DispatchNow.NOT
            : ExtensionArguments.DispatchNow.IF_RESOURCE_AVAILABLE);

    // If the trigger set a deleted status or auto mails are suppressed, then don't inform creator
    if ((mailData.getTicketStatusChangedByTrigger() != null && Status.isDeletedStatus(mailData.getTicketStatusChangedByTrigger()))
            || mailData.getResponseType().isSuppressAutoMails()) {
      in.put(ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NEVER);
    }

    // The entry source passed to createTicket is the account name prefixed with "er_".
    String emailEingang = "er_" + mailData.getReadInAccount().getAccount();
    // try-with-resources closes the scope after creation, so the creator account applies only to
    // this call.
    try (UserAccountScope scope = UserAccountScope.create(userId)) {
      return TicketManager.getManipulator().createTicket(
              mailData.getContentText().toVO(),
              mailData.getChangedTicketFields(),
              emailEingang,
              in);
    }
  }

  private void _sendAutoMailToUserForNewTicket(ProcessingMailData mailData, TicketVO ticket) {

    // Suppressed auto mails skip the confirmation entirely.
    if (mailData.getResponseType().isSuppressAutoMails()) {
      LOGGER.info("Suppress Automail for new ticket: " + ticket.getID());
      return;
    }

    // und automail, falls gewollt
    final String test = mailData.getReadInAccount().getTemplate();
    // The confirmation is sent only when the global flag is on and the account names a template.
    // The template file suffix follows MAIL_FORMAT.
    if (MAIL_ANFRAGEN_USER.get() && test != null && test.length() > 0) {
      boolean htmlMail = "html".equals(MAIL_FORMAT.get());
      // The parameters are copied so that removing the recipient and cc keys for auto mail type 1
      // leaves the mail's custom map untouched.
      Map<String, String> data = new HashMap<>(mailData.getCustomParameterMap());
      data.put("aufid", String.valueOf(ticket.getID()));
      data.put("templatename", test + (htmlMail ? ".html" : ".txt"));
      data.remove("e-mail empfaenger");
      data.remove("e-mail cc");
      Mail.send(data, 1, null);
    }
  }

  private boolean _mailForExistingTicket(ProcessingMailData mailData, RawReadMailData rawData, Set<Integer> idsOfTicketAlreadyProcessed) {

    Integer ticketId = mailData.getTicketId();
    TicketVO ticketVo = TicketManager.getReaderForSystem().getTicket(ticketId);
    // An unknown ticket id gets the "err1" error reply, and the mail is dropped.
    if (ticketVo == null) {
      this.sendErrorToSender(ServerUtilities.getLangMsgBundle("err1", EMAILSLANGRESS, TicketIdIdentifier.idsString[0]) + "\n" + mailData.getSubject(), mailData, rawData, 14);
      return false;
    }
    BlackListHandler.BlackListResponseType blackListCheck = this.blackListCheck(rawData.getAttachments(), ticketId, mailData.getSenderMail());
    // ERROR has no break, so it sends the mail-loop error and then also suppresses auto mails like
    // BLACK_LIST. SUPPRESS_ANSWER suppresses every mail.
    switch (blackListCheck) {
      case SUPPRESS_ANSWER:
        mailData.getResponseType().suppressAllMails();
        break;
      case ERROR:
        this.sendErrorAboutMailLoop(mailData, ticketVo);
      case BLACK_LIST:
        mailData.getResponseType().suppressAutoMails();
        break;
      default:
        break;
    }
    // Bounces skip the user lookup, the trigger and the user update. Both paths drop the unchanged
    // account defaults, because those were inserted for the new-ticket case and must not overwrite
    // fields of the existing ticket. Example: a default priority the parameters left unchanged is
    // removed, while a priority a parameter changed stays.
    if (!mailData.isBounceMail()) {
      // we should check if we find the user, then we will update the model
      UserAccount userAccount = this.getUserByMailAddress(mailData.getSenderMail());
      if (userAccount != null) {
        mailData.setSenderUserAccountAndUpdateSenderName(userAccount);
      }
      // add subject and sender email, if body is empty
      replaceEmptyContentTextWithMsg(mailData);
      // calculate trigger
      dropDefaultvaluesFromModel(mailData);
      triggerAndParameterHandler._run_MAIL_IN_TRIGGER_if_exists(mailData, ticketVo);
      updateUserAccount(mailData);
    } else {
      dropDefaultvaluesFromModel(mailData);
    }

    // wenn der auftrag schon geschlossen ist, nur befristet vorgang aktivieren
    int status = ticketVo.getStatusID();
    // Applies when a closed ticket would stay or become open, that is when no trigger status is
    // set or it is an open one. Reactivation needs action -2 permission, an unexpired reactivation
    // time measured from the received date, and a status outside 360 to 369. If any of these
    // fails, the sender gets "err3".
    if (Status.isClosedStatus(status) && (mailData.getTicketStatusChangedByTrigger() == null || Status.isOpenStatus(mailData.getTicketStatusChangedByTrigger()))) {
      // reactivation request?
      boolean reactivationAllowedByPlugins = this.checkActionAllowedIncludingIndirectlyAllowed(-2, ticketId);
      boolean reactivationAllowedBasedOnDate = !TicketActionCheckerImpl.isReactivationTimeExpired(ticketVo, mailData.getReceivedDate());
      boolean reactivationAllowedBasedOnStatus = status < 360 || status > 369;
      if (!reactivationAllowedBasedOnStatus || !reactivationAllowedBasedOnDate || !reactivationAllowedByPlugins) {
        this.sendErrorToSender(ServerUtilities.getLangMsgBundle("err3", EMAILSLANGRESS, TicketIdIdentifier.idsString[0]) + "\n" + mailData.getSubject() + " Status: " + StatusManager.getInstance().get(status).getDisplayValue(), mailData, rawData, 14);
        return false;
      }
    }

    // if an email is sent to an open ticket and the trigger changed the ticket status to close, then
    // we want to know if its used correctly
    if (Status.isOpenStatus(status) && mailData.getTicketStatusChangedByTrigger() != null && Status.isClosedStatus(mailData.getTicketStatusChangedByTrigger())) {
      // close ticket?
      if (!this.checkActionAllowedIncludingIndirectlyAllowed(2, ticketId)) { // Beenden
        // ja nee moment nicht erlaubt
        LOGGER.warn("Incoming Email tried to close ticket " + ticketId + ", which is not allowed. Email is discarded, Sender being notified.");
        this.sendErrorToSender(ServerUtilities.getLangMsgBundle("errActionForbidden", EMAILSLANGRESS, TicketIdIdentifier.idsString[0], "Beenden") + "\n" + mailData.getSubject() + " Status: " + StatusManager.getInstance().get(status).getDisplayValue(), mailData, rawData, 14);
        return false;
      }
    }

    if (Status.isOpenStatus(status)) {
      // A resource change on a dispatched ticket needs action 8. Because defaults were dropped
      // earlier, the account's default resource alone does not trigger this check.
      if (ticketVo.isDispatched() && mailData.getChangedTicketFields().containsKey(Tickets.FIELD_RESOURCE_GUID)
              && !mailData.getChangedTicketFields().get(Tickets.FIELD_RESOURCE_GUID).equals(ticketVo.getResourceID())) {
        // escalate ticket?
        if (!this.checkActionAllowedIncludingIndirectlyAllowed(8, ticketId)) { // Weiterleiten (Manuell Eskalieren)
          // ja nee moment nicht erlaubt
          LOGGER.warn("Incoming Email tried to escalate ticket " + ticketId + ", which is not allowed. Email is discarded, Sender being notified.");
          this.sendErrorToSender(ServerUtilities.getLangMsgBundle("errActionForbidden", EMAILSLANGRESS, TicketIdIdentifier.idsString[0], "Weiterleiten (Manuell Eskalieren)") + "\n" + mailData.getSubject() + " Status: " + StatusManager.getInstance().get(status).getDisplayValue(), mailData, rawData, 14);
          return false;
        }
      }

      // For an inquiry, any resource value still present in the changed fields needs action 5.
      if (ticketVo.isInquiry() && mailData.getChangedTicketFields().containsKey(Tickets.FIELD_RESOURCE_GUID)) {
        // authorize ticket?
        if (!this.checkActionAllowedIncludingIndirectlyAllowed(5, ticketId)) {
          // ja nee moment nicht erlaubt
          LOGGER.warn("Incoming Email tried to authorize ticket " + ticketId + ", which is not allowed. Email is discarded, Sender being notified.");
          this.sendErrorToSender(ServerUtilities.getLangMsgBundle("errActionForbidden", EMAILSLANGRESS, TicketIdIdentifier.idsString[0], "Autorisieren") + "\n" + mailData.getSubject() + " Status: " + StatusManager.getInstance().get(status).getDisplayValue(), mailData, rawData, 14);
          return false;
        }
      }
    }

    // Deleted tickets never take mail answers. The sender gets "err4".
    if (Status.isDeletedStatus(status)) {
      this.sendErrorToSender(ServerUtilities.getLangMsgBundle("err4", EMAILSLANGRESS, TicketIdIdentifier.idsString[0]) + "\n" + mailData.getSubject() + " Status: " + StatusManager.getInstance().get(status).getDisplayValue(), mailData, rawData, 14);
      return false;
    }

    // now apply changes to ticket
    this._applyActionEmailAnswer(mailData, ticketId, rawData, idsOfTicketAlreadyProcessed);
    return true;
  }

  /**
   * Checks whether an action is allowed for an incoming email. If not addiditionally checks whether we got the action
   * from a trigger on incoming email. If this still does not allow the action we return {@code false}.
   *
   * @param actionId the action to check for
   * @param ticketId the ticket to check
   * @return {@code true} if the action is allowed for our purpose, or {@code false} if not allowed
   */
  private boolean checkActionAllowedIncludingIndirectlyAllowed(int actionId, int ticketId) {
    // The checker must be a TicketActionCheckerImpl, or the cast throws ClassCastException, which
    // readMail treats as a mail error.
    ActionVO reactivate = ActionManager.getInstance().get(actionId);
    return ((TicketActionCheckerImpl) TicketManager.getTicketActionChecker()).checkActionIndirectlyAllowedAsPriviliged(reactivate, ticketId);
  }

  private void dropDefaultvaluesFromModel(ProcessingMailData mailData) {
    // The defaults are rebuilt from the account's current settings. A field is removed only when
    // the mail's value equals the default (null-safe), so values changed by parameters are kept.
    MutableTicketData defaultTicketValues = defaultTicketValues(mailData.getReadInAccount());
    for (TicketField<Object> f : defaultTicketValues.getIncludedFields()) {
      Object value = defaultTicketValues.get(f);
      if (Objects.equals(mailData.getChangedTicketFields().get(f), value)) {
        mailData.getChangedTicketFields().remove(f);
      }
    }
  }

  private BlackListHandler.BlackListResponseType blackListCheck(List<AttachedFile> allFiles, int aufID, String senderAddress) {
    // The list is walked backwards because the dummy bounce entry is removed from it during the
    // loop, and removal at the current index leaves the lower indices valid.
    for (int i = allFiles.size(); i > 0; i--) {
      AttachedFile anl = allFiles.get(i - 1);
      if (anl.isDeliveryStatusPart()) {
        // parse the delivery status file now
        DeliveryStatusInformation dsi;
        // A real delivery status file is parsed. The dummy entry is treated as a permanent
        // addressing failure and taken out of the passed list.
        if (anl != AttachedFile.GMAIL_RFC_BOUNCE_DUMMY) {
          dsi = new DeliveryStatusInformation(anl.getFile());
        } else {
          // we have a dummy, treat it as a permanent addressing failure
          dsi = new DeliveryStatusInformation(DeliveryStatusInformation.PERMANENT_FFAILURE, DeliveryStatusInformation.ADDRESSING_STATUS, DeliveryStatusInformation.ADDRESSING_STATUS);
          allFiles.remove(anl);
        }
        if (dsi.isTemporaryFailure() || dsi.isPermanentFailure()) {
          // A status report without a recipient is charged to the sender address.
          if (dsi.getRecipient() == null || dsi.getRecipient().length() == 0) {
            dsi.setRecipient(senderAddress);
          }
          BlackListHandler.addToBlackList(aufID, dsi);
          // if the bounce comes from another address than the recipient, block the sender address as well
          if (senderAddress != null && senderAddress.length() > 0 && !senderAddress.equals(dsi.getRecipient())) {
            DeliveryStatusInformation mailServerBlocker = DeliveryStatusInformation.getInvalidAddressInfo(senderAddress);
            BlackListHandler.addToBlackList(aufID, mailServerBlocker);
          }
        }
      }
      LOGGER.debug("blacklistCheck:   " + anl.getFileName());
    }
    // The final response type comes from BlackListHandler for this ticket and sender, after all
    // blacklist entries above have been added.
    return BlackListHandler.mailRecieved(aufID, senderAddress);
  }

  private void _applyActionEmailAnswer(ProcessingMailData mailData, Integer ticketId, RawReadMailData rawData, Set<Integer> idsOfTicketAlreadyProcessed) {
    // The mail data goes into the extension arguments, while the step data and text passed below
    // are empty, so the mail content reaches the action only through EXTARG_EMAIL_DATA.
    ExtensionArguments extensionArgs = ExtensionArguments.create();
    extensionArgs.put(ExtensionArguments.EXTARG_EMAIL_DATA, new TMReceivedMailDataArgument(mailData, rawData));

    // If auto mails are suppressed, then don't inform creator
    if (mailData.getResponseType().isSuppressAutoMails()) {
      extensionArgs.put(ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NEVER);
    }

    // no further auto mails for a ticket already touched in this run
    if (idsOfTicketAlreadyProcessed.contains(ticketId)) {
      extensionArgs.put(ExtensionArguments.EXTARG_AUTO_MAIL, TicketDataConnector.MailNotification.NEVER);
    }

    ActionVO action;
    // Bounces are logged as a mail error event and use the bounce action. Every other mail uses
    // the answer action.
    if (mailData.isBounceMail()) {
      MailErrorEventLog.EmailBouncedAfterSending.log(mailData.getReadInAccount(), "Ticket #" + ticketId + ": " + rawData.getSubject());
      action = ActionManager.getInstance().get(CreateTicketFromMailExtension.ACTION_MAIL_BOUNCE);
    } else {
      action = ActionManager.getInstance().get(CreateTicketFromMailExtension.ACTION_MAIL_ANSWER);
    }

    // The action runs under a privileged scope. The permission checks were already done in
    // _mailForExistingTicket.
    try (Closeable scope = UserAccountScope.createPrivileged()) {
      TicketManager.getManipulator().applyAction(ticketId, new MutableReaStepData(), ReaStepTextVO.empty(), action, extensionArgs);
    } catch (IOException e) {

    }
  }

}
