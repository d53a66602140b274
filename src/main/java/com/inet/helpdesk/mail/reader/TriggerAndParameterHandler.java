package com.inet.helpdesk.mail.reader;

import com.inet.config.ConfigValue;
import com.inet.helpdesk.config.AliasMapper;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/**
 * The parameters a mail text carries and the triggers of the read mails.
 * <p>
 * A parameter is written into the text as <code>$$helpdesk("key","value")</code>: each one is kept for the automatic
 * mails (their %key% placeholders), the key "aufid" names the ticket the mail belongs to, and the keys of the custom
 * ticket fields ("custom1" to "custom7", "BunFeld1" to "BunFeld7") set those fields.
 * <p>
 * A trigger is a JavaScript of the settings: {@link HDConfigKeys#TRIGGER_MAIL_NEW_IN} runs on a mail that belongs to no
 * known ticket, {@link HDConfigKeys#TRIGGER_MAIL_IN} on a mail for an existing ticket. The script sees the mail and the
 * ticket values as variables and may change them: "subject", "sender", "sendername", "recipient", "text" (read only
 * but "subject"), "ticketid", "status", "priority", "category", "resource" (the numeric ids), "custom1" to "custom7",
 * "resubmission" (milliseconds), "suppressautomails" and "suppressaction" (true to suppress them).
 */
public class TriggerAndParameterHandler {

  /** A parameter in the text: $$helpdesk("key","value"), with double or single quotes. */
  private static final Pattern PARAMETER = Pattern.compile( "\\$\\$\\s*helpdesk\\s*\\(\\s*([\"'])(.*?)\\1\\s*,\\s*([\"'])(.*?)\\3\\s*\\)", Pattern.CASE_INSENSITIVE | Pattern.DOTALL );

  private static final ConfigValue<String> MAIL_NEW_IN = new ConfigValue<>( HDConfigKeys.TRIGGER_MAIL_NEW_IN );

  private static final ConfigValue<String> MAIL_IN = new ConfigValue<>( HDConfigKeys.TRIGGER_MAIL_IN );

  private static final String[] CUSTOM_KEYS = { "custom1", "custom2", "custom3", "custom4", "custom5", "custom6", "custom7" };

  /**
   * Reads the parameters of the mail's text into the mail data.
   *
   * @param mailData the mail
   */
  public void lookForParametersInAuftragsText( ProcessingMailData mailData ) {
    String text = mailData.getContentText().getText();
    if( text == null ) {
      return;
    }
    if( mailData.getContentText().isHtml() ) {
      text = text.replace( "&quot;", "\"" ).replace( "&#39;", "'" ).replace( "&apos;", "'" );
    }
    Matcher m = PARAMETER.matcher( text );
    while( m.find() ) {
      String key = m.group( 2 ).trim();
      String value = m.group( 4 ).trim();
      mailData.getCustomParameterMap().put( key, value );
      TicketField<String> custom = AliasMapper.getCustomTicketFieldForKey( key );
      if( custom != null ) {
        mailData.getChangedTicketFields().put( custom, value );
      } else if( "aufid".equalsIgnoreCase( key ) ) {
        try {
          int ticketId = Integer.parseInt( value );
          if( ticketId > 0 ) {
            mailData.setTicketId( Integer.valueOf( ticketId ) );
          }
        } catch( NumberFormatException e ) {
          EmailReader_HDProcessing.LOGGER.warn( "Parameter aufid is no ticket id: " + value );
        }
      }
    }
  }

  /**
   * @return whether a trigger for mails without known ticket is set
   */
  public boolean trigger_MAIL_NEW_IN_Exists() {
    return !isBlank( MAIL_NEW_IN.get() );
  }

  /**
   * Runs the trigger for mails without known ticket, if one is set. The mail data is backed up before, so that the
   * changes can be reverted when the mail turns out to belong to a ticket after all.
   *
   * @param mailData the mail
   * @param rawData the mail as read
   * @return whether the trigger ran, that is whether there are changes to revert
   */
  public boolean _runMail_NEW_IN_TRIGGER( ProcessingMailData mailData, RawReadMailData rawData ) {
    String script = MAIL_NEW_IN.get();
    if( isBlank( script ) ) {
      return false;
    }
    mailData.backup();
    runTrigger( script, "mailnewin", mailData, rawData, null );
    return true;
  }

  /**
   * Reverts the changes of the trigger for mails without known ticket.
   *
   * @param mailData the mail, backed up before the trigger ran
   */
  public void revertChangesDoneByMAIL_NEW_IN_Trigger( ProcessingMailData mailData ) {
    mailData.restoreFromBackup();
  }

  /**
   * Runs the trigger for mails to an existing ticket, if one is set.
   *
   * @param mailData the mail
   * @param ticketVo the ticket
   */
  public void _run_MAIL_IN_TRIGGER_if_exists( ProcessingMailData mailData, TicketVO ticketVo ) {
    String script = MAIL_IN.get();
    if( !isBlank( script ) ) {
      runTrigger( script, "mailin", mailData, null, ticketVo );
    }
  }

  /**
   * Puts the values of the ticket, as far as the mail changes them, into the parameters of an automatic mail: "aufid",
   * "derbetreff" and the custom fields as "auftragfrei1" to "auftragfrei7".
   *
   * @param parameterMap the parameters of the mail
   * @param model the mail
   * @param ticketVo the ticket, null if there is none
   */
  public void writeTicketValuesIntoMap( Map<String, String> parameterMap, ProcessingMailData model, @Nullable TicketVO ticketVo ) {
    if( ticketVo != null ) {
      parameterMap.put( "aufid", String.valueOf( ticketVo.getID() ) );
    }
    String subject = ticketVo != null ? ticketVo.getSubject() : model.getSubject();
    parameterMap.put( "derbetreff", subject == null ? "" : subject );
    for( int i = 0; i < CUSTOM_KEYS.length; i++ ) {
      TicketField<String> field = AliasMapper.getCustomTicketFieldForKey( CUSTOM_KEYS[i] );
      String value = model.getChangedTicketFields().containsKey( field ) ? model.getChangedTicketFields().get( field )
          : ticketVo != null ? ticketVo.getValue( field ) : null;
      if( value != null ) {
        parameterMap.put( "auftragfrei" + ( i + 1 ), value );
      }
    }
  }

  /**
   * Runs a trigger script on the mail and takes over the variables it changed.
   */
  private void runTrigger( String script, String name, ProcessingMailData mailData, @Nullable RawReadMailData rawData, @Nullable TicketVO ticket ) {
    MutableTicketData fields = mailData.getChangedTicketFields();
    Map<String, Object> variables = new LinkedHashMap<>();
    variables.put( "subject", mailData.getSubject() );
    variables.put( "sender", mailData.getSenderMail() );
    variables.put( "sendername", mailData.getSenderName() );
    variables.put( "recipient", rawData != null ? rawData.getReceiverMail() : mailData.getRecipient() );
    variables.put( "text", mailData.getContentText().getText() );
    variables.put( "ticketid", ticket != null ? Integer.valueOf( ticket.getID() ) : null );
    variables.put( "status", Integer.valueOf( mailData.getTicketStatusChangedByTrigger() != null ? mailData.getTicketStatusChangedByTrigger().intValue()
        : ticket != null ? ticket.getStatusID() : -1 ) );
    variables.put( "priority", value( fields, Tickets.FIELD_PRIORITY_ID, ticket ) );
    variables.put( "category", value( fields, Tickets.FIELD_CATEGORY_ID, ticket ) );
    GUID resource = fields.containsKey( Tickets.FIELD_RESOURCE_GUID ) ? fields.get( Tickets.FIELD_RESOURCE_GUID ) : ticket != null ? ticket.getResourceID() : null;
    variables.put( "resource", Integer.valueOf( resource == null ? 0 : HDUsersAndGroups.getResourceId( resource ) ) );
    for( String key : CUSTOM_KEYS ) {
      variables.put( key, value( fields, AliasMapper.getCustomTicketFieldForKey( key ), ticket ) );
    }
    variables.put( "resubmission", Long.valueOf( mailData.getWiedervorlageDateChangedByTrigger() ) );
    variables.put( "suppressautomails", Boolean.valueOf( mailData.getResponseType().isSuppressAutoMails() ) );
    variables.put( "suppressaction", Boolean.valueOf( mailData.getResponseType().isSuppressTicketActions() ) );

    Map<String, Object> result = new LinkedHashMap<>();
    Context cx = Context.enter();
    try {
      Scriptable scope = cx.initSafeStandardObjects();
      for( Map.Entry<String, Object> entry : variables.entrySet() ) {
        ScriptableObject.putProperty( scope, entry.getKey(), Context.javaToJS( entry.getValue(), scope ) );
      }
      cx.evaluateString( scope, script, name, 1, null );
      for( String key : variables.keySet() ) {
        Object value = ScriptableObject.getProperty( scope, key );
        result.put( key, value == Scriptable.NOT_FOUND || value instanceof Undefined ? null : Context.jsToJava( value, Object.class ) );
      }
    } catch( RhinoException e ) {
      throw new IllegalStateException( "The mail trigger " + name + " failed: " + e.getMessage(), e );
    } finally {
      Context.exit();
    }

    if( result.get( "subject" ) != null && !result.get( "subject" ).toString().equals( mailData.getSubject() ) ) {
      mailData.setSubject( result.get( "subject" ).toString() );
    }
    Integer status = toInt( result.get( "status" ) );
    if( status != null && status.intValue() >= 0 && !status.equals( variables.get( "status" ) ) ) {
      mailData.setTicketStatusChangedByTrigger( status );
    }
    takeOver( fields, Tickets.FIELD_PRIORITY_ID, variables.get( "priority" ), toInt( result.get( "priority" ) ) );
    takeOver( fields, Tickets.FIELD_CATEGORY_ID, variables.get( "category" ), toInt( result.get( "category" ) ) );
    Integer resourceId = toInt( result.get( "resource" ) );
    if( resourceId != null && !resourceId.equals( variables.get( "resource" ) ) ) {
      fields.put( Tickets.FIELD_RESOURCE_GUID, resourceId.intValue() > 0 ? HDUsersAndGroups.getResourceGroupUUID( resourceId ) : null );
    }
    for( String key : CUSTOM_KEYS ) {
      Object value = result.get( key );
      takeOver( fields, AliasMapper.getCustomTicketFieldForKey( key ), variables.get( key ), value == null ? null : value.toString() );
    }
    Number resubmission = result.get( "resubmission" ) instanceof Number ? (Number)result.get( "resubmission" ) : null;
    if( resubmission != null && resubmission.longValue() != mailData.getWiedervorlageDateChangedByTrigger() ) {
      mailData.setWiedervorlageDateByTrigger( resubmission.longValue() );
    }
    if( Boolean.TRUE.equals( result.get( "suppressautomails" ) ) ) {
      mailData.getResponseType().suppressAutoMails();
    }
    if( Boolean.TRUE.equals( result.get( "suppressaction" ) ) ) {
      mailData.getResponseType().suppressTicketActions();
    }
  }

  private static <T> T value( MutableTicketData fields, TicketField<T> field, @Nullable TicketVO ticket ) {
    return fields.containsKey( field ) ? fields.get( field ) : ticket != null ? ticket.getValue( field ) : null;
  }

  private static <T> void takeOver( MutableTicketData fields, TicketField<T> field, Object before, @Nullable T after ) {
    if( after != null && !after.equals( before ) ) {
      fields.put( field, after );
    }
  }

  @Nullable
  private static Integer toInt( @Nullable Object value ) {
    if( value instanceof Number ) {
      return Integer.valueOf( ( (Number)value ).intValue() );
    }
    if( value != null ) {
      try {
        return Integer.valueOf( value.toString().trim() );
      } catch( NumberFormatException e ) {
        return null;
      }
    }
    return null;
  }

  private static boolean isBlank( @Nullable String script ) {
    return script == null || script.isBlank();
  }
}
