package com.inet.helpdesk.mail.reader;

import javax.annotation.Nonnull;

/**
 * The value of {@link com.inet.helpdesk.core.ticketmanager.ExtensionArguments#EXTARG_EMAIL_DATA}: the mail a ticket is
 * created from or an answer step is added with, as the reader has read and processed it.
 */
public class TMReceivedMailDataArgument {

  private final ProcessingMailData mailData;

  private final RawReadMailData rawData;

  /**
   * @param mailData the processed mail: sender, text, subject, values set by parameters and triggers
   * @param rawData the mail as read: recipients, headers, attachments
   */
  public TMReceivedMailDataArgument( @Nonnull ProcessingMailData mailData, @Nonnull RawReadMailData rawData ) {
    this.mailData = mailData;
    this.rawData = rawData;
  }

  /**
   * @return the processed mail
   */
  @Nonnull
  public ProcessingMailData getMailData() {
    return mailData;
  }

  /**
   * @return the mail as read
   */
  @Nonnull
  public RawReadMailData getRawData() {
    return rawData;
  }
}
