package com.inet.helpdesk.mail.reader;

import javax.annotation.Nullable;

/**
 * What the reader does with a mail after reading it: remove it (read or dropped), stop reading the account, or move
 * it to the error folder with a message. The results without a message are single instances and are compared
 * with ==.
 */
public final class ReadMailResult {

  /** The mail was processed; it is removed from the account. */
  public static final ReadMailResult SUCCESS_REMOVE_MAIL = new ReadMailResult( false, null );

  /** The mail is not to be processed; it is removed from the account. */
  public static final ReadMailResult ERROR_DROP_MAIL = new ReadMailResult( false, null );

  /** Reading the account stops; the mail and the ones not yet read stay on the server. */
  public static final ReadMailResult ERROR_STOP_READING = new ReadMailResult( false, null );

  private final boolean moveToErrorFolder;

  private final String message;

  private ReadMailResult( boolean moveToErrorFolder, @Nullable String message ) {
    this.moveToErrorFolder = moveToErrorFolder;
    this.message = message;
  }

  /**
   * The mail could not be processed: it is moved to the error folder of the account.
   *
   * @param message why it could not be processed, may be null
   * @return the result
   */
  public static ReadMailResult ERROR_MOVE_MAIL_TO_ERROR_FOLDER( @Nullable String message ) {
    return new ReadMailResult( true, message );
  }

  /**
   * @return whether the mail is moved to the error folder
   */
  public boolean is_Move_Mail_To_Error_Folder() {
    return moveToErrorFolder;
  }

  /**
   * @return why the mail is moved to the error folder, null for the other results
   */
  @Nullable
  public String getMessage() {
    return message;
  }
}
