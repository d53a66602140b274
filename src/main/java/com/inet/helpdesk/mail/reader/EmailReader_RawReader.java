package com.inet.helpdesk.mail.reader;

import com.inet.helpdesk.config.EmailAccount;
import com.inet.helpdesk.config.EmailProtocol;
import com.inet.helpdesk.core.utils.AttachedFile;
import com.inet.helpdesk.core.utils.MailAttachmentUtilities;
import com.inet.helpdesk.core.utils.MailEncodingUtilities;
import com.inet.helpdesk.core.utils.PartHandler;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.mail.Address;
import javax.mail.Header;
import javax.mail.Message;
import javax.mail.MessageRemovedException;
import javax.mail.MessagingException;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeUtility;
import javax.mail.util.SharedByteArrayInputStream;

import srv.mail.Mail;
import srv.mail.MailFileMethods;
import srv.mail.MessagePartsChecker;
import srv.mail.TicketIdIdentifier;

/** Reads Raw Content of a Mail
 *
 */
public class EmailReader_RawReader {

  /** header field */
  public static final String FROM = "From";

  /** header field */
  public static final String CC = "Cc";

  /** header field */
  public static final String TO = "To";

  /** Critical size of maximum HTML parts */
  private static final int CRITICAL_HTML_SIZE = 750000;

  /** Critical size of maximum text parts */
  private static final int CRITICAL_PLAINTEXT_SIZE = 25000;

  private MailFileMethods mailFileMethods;

  /**
   * Set only by abortReading and reset at the start of each readRawMailData. The reading steps
   * check it between stages and turn it into a CancellationException.
   */
  private volatile boolean connectionCut;

  public EmailReader_RawReader(MailFileMethods mailFileMethods) {
    this.mailFileMethods = mailFileMethods;
  }

  /**Reads the Raw Mail Data. No Helpdesk Database Interaction!
   * @param msg the message to read
   * @param emailAccount the account the message was read from
   * @return the raw mail data
   */
  public RawReadMailData readRawMailData(Message msg, EmailAccount emailAccount) {
    // Reset per mail so that an abort of an earlier read does not cancel this one.
    this.connectionCut = false;

    try {
      // read header from this part
      // must be able to read header, otherwise unreadable mail
      EmailReader_HDProcessing.LOGGER.info("Reading email subject: \"" + msg.getSubject() + "\" - at " + new Date().toString() + " size (bytes): " + msg.getSize() + " - received at: " + msg.getReceivedDate());
    } catch (MessagingException e) {
      EmailReader_HDProcessing.LOGGER.debug(e);
      // workaround for javamail problems parsing msg headers: copy the message and parse it again

      try {
        // Serialize the message to bytes and parse it again as a new MimeMessage; every later step
        // then uses the copy. If this fails too, the error is logged and the original message is
        // read anyway.
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        msg.writeTo(bos);
        bos.close();

        SharedByteArrayInputStream bis = new SharedByteArrayInputStream(bos.toByteArray());
        Session session = msg.getSession();
        msg = new MimeMessage(session, bis);
        bis.close();
        EmailReader_HDProcessing.LOGGER.info("Reading email subject: \"" + msg.getSubject() + "\" - at " + new Date().toString() + " size (bytes): " + msg.getSize() + " - received at: " + msg.getReceivedDate());
      } catch (Exception didNotWork) {
        EmailReader_HDProcessing.LOGGER.error(new Exception("Error from Mail server: " + didNotWork.getMessage(), didNotWork));
      }
    }

    // Order matters: addresses, then content, then the abort check, then date and headers. An
    // abort during content reading skips the rest.
    RawReadMailData result = readFromToAndCC(msg);

    readContentData(msg, emailAccount, result);

    // Catches an abort that arrived while content was read but caused no exception.
    if (connectionCut) {
      throw new CancellationException();
    }

    try {
      // A missing (null) or unreadable received date falls back to the current time.
      result.setReceiveDate(msg.getReceivedDate().getTime());
    } catch (Exception e) {
      result.setReceiveDate(System.currentTimeMillis());
    }

    readValuesFromHeader(result, msg);

    return result;
  }

  /**
   * Fills content, mail type, acknowledge string, attachments and subject. On any failure the
   * whole message is written to a ".mim" attachment instead. Content is never null when this
   * returns.
   */
  private void readContentData(Message msg, EmailAccount emailAccount, RawReadMailData result) {
    try {
      // Allgemeine Elementverarbeitung dieses Parts
      // extract content and attachments
      ArrayList<PartHandler> parts = new ArrayList<PartHandler>();
      MailAttachmentUtilities.fetchParts(msg, parts, false);

      MessagePartsChecker partChecker = new MessagePartsChecker(mailFileMethods, EmailReader_HDProcessing.EMAILSLANGRESS, EmailReader_HDProcessing.IGNORE_MAP, CRITICAL_PLAINTEXT_SIZE, CRITICAL_HTML_SIZE);

      // read content
      String[] mailData = new String[1];
      // mailData is a one-element out parameter that checkParts fills with the body. The boolean
      // passed is true for every protocol except POP3.
      MessagePartsChecker.CheckPartsResult checkPartResult = partChecker.checkParts(parts, mailData, result.getAttachments(), emailAccount.getProtocol() != EmailProtocol.POP3, TicketIdIdentifier.idsString[0]);

      result.setContent(mailData[0]);
      result.setMailType(MailType.of(checkPartResult.getMailType()));
      result.setAcknowledgeString(checkPartResult.getAcknowledge());
      result.setPossibleTicketIdFromAttachment(checkPartResult.getPossibleId());
      result.setErrorInAttachments(checkPartResult.isErrorInAttachment());

      String subject = msg.getSubject();
      subject = MailEncodingUtilities.tryEncoding(subject, true, false);

      result.setSubject(subject);
    } catch (Exception e) {
      // Any failure, including subject decoding, leaves the mail typed as TEXT.
      result.setMailType(MailType.TEXT);

      // If the job was aborted, the failure becomes a cancellation and no raw copy is saved.
      if (connectionCut) {
        // user has cancelled the job
        throw new CancellationException();
      }

      EmailReader_HDProcessing.LOGGER.error(e);
      result.setAcknowledgeString("Error: " + e);
      AttachedFile anlage = new AttachedFile(MailAttachmentUtilities.getFileName("Message", ".mim", result.getAttachments()));

      anlage.setFile(mailFileMethods.getFile(anlage.getFileName()));

      if (result.getContent() == null) {
        // nur setzen wenn nicht schon der content gesetzt ist => Ist dann der Fall wenn die Mail als inhaltstext bereits die komplette Mail enthält aber einige Elemente nicht lesbar sind.
        result.setContent(mailFileMethods.writeToFile(anlage.getFile(), (Part)msg, true));
      } else {
        // add file to mail data for later processing
        mailFileMethods.writeToFile(anlage.getFile(), (Part)msg, false);
      }

      // The raw copy is attached in both branches, so a failed read always yields a ".mim"
      // attachment.
      result.getAttachments().add(anlage);
    }

    // A mail with no readable body gets "".
    if (result.getContent() == null) {
      result.setContent("");
    }
  }

  /**
   * Reads sender, To and CC. If reading the parsed addresses fails, the raw From, To and CC header
   * lines are parsed instead.
   */
  private RawReadMailData readFromToAndCC(Message msg) {
    RawReadMailData result = new RawReadMailData();
    try {
      //
      // get fields
      //
      Address[] froms = null;
      String senderMail = null;
      String senderName = null;
      try {
        // A removed message only leaves the sender empty; other MessagingExceptions go to the
        // header fallback.
        froms = msg.getFrom();
      } catch (MessageRemovedException mre) {
        EmailReader_HDProcessing.LOGGER.error(mre);
      }

      if (froms != null && froms.length > 0) {
        // Only the first From address is used. A ClassCastException from this cast also ends in
        // the header fallback.
        InternetAddress address = ((InternetAddress[])froms)[0];
        senderMail = address.getAddress();
        if (senderMail != null) {
          if (senderMail.indexOf('=') > -1) {
            senderMail = senderMail.substring(senderMail.lastIndexOf('=') + 1);
          }
          if (senderMail.length() > 99) {
            senderMail = senderMail.substring(0, 99);
          }

          senderName = address.getPersonal();

          if (senderName == null) {
            senderName = senderMail;
          }
        }
      }

      result.setSenderMail(senderMail);
      result.setSenderName(senderName);
      result.setReceiverMail(Mail.getAddressString(msg.getRecipients(Message.RecipientType.TO)));
      result.setReceiverCCMail(Mail.getAddressString(msg.getRecipients(Message.RecipientType.CC)));

      if (connectionCut) {
        // user has cancelled the job
        throw new CancellationException();
      }
    } catch (Exception e) {
      EmailReader_HDProcessing.LOGGER.error(e);

      if (connectionCut) {
        // user has cancelled the job
        throw new CancellationException();
      }

      // an error occured - read the addresses from the raw header lines
      try {
        // Entries may be null here; RawReadMailData returns a null sender mail as "". For To and
        // CC only the address is kept.
        String[] from = getAddressFromHeader(msg, FROM);
        result.setSenderMail(from[0]);
        result.setSenderName(from[1]);

        result.setReceiverMail(getAddressFromHeader(msg, TO)[0]);
        result.setReceiverCCMail(getAddressFromHeader(msg, CC)[0]);

      } catch (Exception e2) {
        EmailReader_HDProcessing.LOGGER.error(e2);
      }
    }

    return result;
  }

  /**
   * Parses the mail address and personal name from the given header.
   * @param msg the message
   * @param headerName the header to read
   * @return array with the mail address and the personal name, entries may be null
   * @throws MessagingException if the header can not be read
   */
  private static String[] getAddressFromHeader(Message msg, String headerName) throws MessagingException {
    // getHeader returns null when the header is absent, and then {null, null} is returned.
    String[] headerArray = msg.getHeader(headerName);
    String[] retVal = {null, null};

    if (headerArray == null) {
      EmailReader_HDProcessing.LOGGER.debug("No result for: getHeader(\"" + headerName + "\")");

    } else {
      EmailReader_HDProcessing.LOGGER.debug("Header \"" + headerName + "\" lines: " + headerArray.length);

      // A later matching line overwrites the result of an earlier one.
      for (int i = 0; i < headerArray.length; i++) {
        final String headerLine = headerArray[i];
        EmailReader_HDProcessing.LOGGER.debug((1 + i) + ". Header: -" + headerLine + "-");

        if (headerLine.indexOf(60) > -1 && headerLine.indexOf(62) > headerLine.indexOf(60)) {
          retVal[0] = headerLine.substring(headerLine.indexOf(60) + 1, headerLine.indexOf(62));

          int perso = headerLine.indexOf(34);
          // The closing quote is searched from two past the opening one, so an empty "" pair is
          // not taken as a name.
          if (perso > -1 && headerLine.indexOf(34, perso + 2) > -1) {
            retVal[1] = headerLine.substring(perso + 1, headerLine.indexOf(34, perso + 2));
          } else {
            if (retVal[0].indexOf('@') > -1) {
              retVal[1] = retVal[0].substring(0, retVal[0].indexOf('@'));
            } else {
              retVal[1] = retVal[0];
            }
          }
          // found mail in <...> and personal in "..."

        } else if (headerLine.indexOf(34) == -1 && headerLine.indexOf('@') > -1) {
          // found mail without "": guessing that this an mail otherwise perso will be left empty
          retVal[0] = headerLine.trim(); // the mail address is replaced

          if (retVal[0].indexOf('@') > -1) {
            retVal[1] = retVal[0].substring(0, retVal[0].indexOf('@'));
          } else {
            retVal[1] = retVal[0];
          }
        }
      }
    }
    return retVal;
  }

  /**
   * Only sets the flag; the running read stops at its next check.
   */
  public void abortReading() {
    connectionCut = true;
  }

  /**
   * Stores every header under its lower-cased name with a MIME-decoded value. X-SendIdent and
   * X-SendReference, matched case-insensitively, go under "foreign key" and "local key". A
   * repeated header keeps its last value. An exception stops the loop but keeps entries already
   * stored.
   */
  private static void readValuesFromHeader(RawReadMailData result, Part part) {
    Map<String, String> headerMap = result.getHeaderValues();
    try {
      // get header field names and their values
      // the helpdesk headers are added to set them latter into the ticket
      EmailReader_HDProcessing.LOGGER.debug("PART: " + part.getClass().getName());
      Enumeration<Header> headerEnu = part.getAllHeaders();
      Header header;
      String value;

      while (headerEnu.hasMoreElements()) {
        header = headerEnu.nextElement(); // get next key-value pair

        if (header != null) {
          value = MimeUtility.decodeText(header.getValue());
          EmailReader_HDProcessing.LOGGER.debug("HEADER: -" + header.getName() + "-" + value);

          if ("X-SendIdent".equalsIgnoreCase(header.getName())) {
            headerMap.put("foreign key", value);
          } else if ("X-SendReference".equalsIgnoreCase(header.getName())) {
            headerMap.put("local key", value);
          } else {
            headerMap.put(header.getName().toLowerCase(), value);
          }
        }
      }
    } catch (Exception e) {
      EmailReader_HDProcessing.LOGGER.error(e);
    }
  }
}
