package com.inet.helpdesk.mail.reader;

/**
 * Already sent responses to other mail accounts or outsolved tickets by trigger defined response-mails
 */
public class ResponseType {

  /**
   * All flags start false and can only be set, never cleared, so a suppression lasts for the
   * object's life.
   */
  private boolean suppressAutoMails = false;

  private boolean suppressErrorMails = false;

  private boolean suppressTicketActions = false;

  /**
   * @return response was already sent before or could not be sent
   */
  public boolean isSuppressAutoMails() {
    return suppressAutoMails;
  }

  /**
   * @return true when error mails should be suppressed
   */
  public boolean isSuppressErrorMails() {
    return suppressErrorMails;
  }

  /**
   * @return true when ticket actions should be suppressed
   */
  public boolean isSuppressTicketActions() {
    return suppressTicketActions;
  }

  /**
   * mark as response type mail was already sent
   */
  public void suppressAutoMails() {
    this.suppressAutoMails = true;
  }

  /**
   * mark as auto mails and error mails should be suppressed
   */
  public void suppressAllMails() {
    // Suppresses auto and error mails but leaves ticket actions untouched.
    this.suppressAutoMails = true;
    this.suppressErrorMails = true;
  }

  /**
   * mark as ticket-actions should be suppressed
   */
  public void suppressTicketActions() {
    this.suppressTicketActions = true;
  }

  /**
   * mark as error-mail for this mail should be suppressed
   */
  public void suppressErrorMails() {
    this.suppressErrorMails = true;
  }
}
