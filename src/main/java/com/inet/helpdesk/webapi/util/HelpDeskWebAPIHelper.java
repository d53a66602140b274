package com.inet.helpdesk.webapi.util;

import com.inet.annotations.InternalApi;
import com.inet.annotations.JsonData;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments.ExtArg;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.webapi.HelpDeskTicketWebAPIExtension;
import com.inet.http.ClientMessageException;
import com.inet.http.servlet.SessionStore;
import com.inet.http.upload.AttachmentDescription;
import com.inet.lib.json.Json;
import com.inet.lib.json.JsonException;
import com.inet.lib.util.StringFunctions;
import com.inet.logging.LogManager;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.webapi.api.ResponseWriter;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.beans.PropertyEditor;
import java.beans.PropertyEditorManager;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Optional;
import java.util.function.Consumer;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Utility class with method to support in the HelpDesk Web API.
 */
@InternalApi
public class HelpDeskWebAPIHelper
{

  /**
   * Attribute to signal that the Request requires encoded ticket ids instead of the tid.
   */
  public static final String REQUEST_REQUIRES_ENCODED_TICKET_ID = "com.inet.helpdesk.webapi.ticketid.required";

  /**
   * Does the current request signal that the Request requires encoded ticket ids instead of the tid.
   *
   * @return true if this is required
   */
  public static boolean requestRequiresEncodedTicketId()
  {
    HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
    // Only the attribute's presence counts, not its value. Without a current request this is
    // false.
    return httpServletRequest != null && null != httpServletRequest.getAttribute( REQUEST_REQUIRES_ENCODED_TICKET_ID );
  }

  /**
   * Set the current request to signal that encoded ticket ids instead of the tid.
   */
  public static void setRequestRequiresEncodedTicketId()
  {
    HttpServletRequest httpServletRequest = SessionStore.getHttpServletRequest();
    if( httpServletRequest != null )
    {
      // Any non-null object works as the marker, since readers only test for presence. Without a
      // current request nothing is set.
      httpServletRequest.setAttribute( REQUEST_REQUIRES_ENCODED_TICKET_ID, new Object() );
    }
  }

  /**
   * Returns the given value if the value is valid for the HelpDesk Web API.
   * <p>
   * A valid object may be either a generic {@link Number}, {@link String} or {@link Boolean}
   * or generic type which has the {@link JsonData} annotation. For all other types a debug message is generated to signal
   * that the HelpDesk Web API user potentially needs to handle further object. In that case <code>null</code> is returned.
   * </p>
   *
   * @param value
   *          the value to check
   * @return the given value if the value is valid for the HelpDesk Web API, <code>null</code> if the value is not valid for the
   *         HelpDesk Web API.
   */
  @Nullable
  public static Object getValidAPIObject( @Nullable Object value )
  {
    // Any value whose text form is empty counts as no value, not only the empty String.
    if( value == null || value.toString().isEmpty() )
    {
      return null;
    }
    // Boxed primitives, String and every Number subtype pass without logging.
    if( value instanceof String || value instanceof Boolean || value instanceof Number )
    {
      // no debug logging needed for generic types
      return value;
    }
    else if( value.getClass().getAnnotation( JsonData.class ) != null )
    {
      return value;
    }
    LogManager.getApplicationLogger()
              .debug( "Object of type '" + value.getClass().toString() + "' is not a valid value for the HelpDesk Web API." );
    return null;
  }

  /**
   * Create a MutableTicketData with the given map from request of create ticket and the property editor of
   * {@link TicketFieldDefinition} for entries with edit definition.
   *
   * @param fields
   *          the map with field name values from request of create ticket as Strings
   * @param ticketToChange
   *          the ticket to change
   * @return the MutableTicketData which represents the given map
   */
  public static MutableTicketData createMutableTicketData( @Nonnull Map<String, String> fields, @Nullable TicketVO ticketToChange )
  {
    MutableTicketData mutableTicketData = new MutableTicketData();
    List<TicketFieldDefinition> ticketFieldDefinition = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
    for( Entry<String, String> entry : fields.entrySet() )
    {
      // A field matches by key or by display name, and the first registered definition wins. A
      // display name equal to another field's key can therefore select the wrong field.
      Optional<TicketFieldDefinition> field = ticketFieldDefinition.stream()
                                                                   .filter( f -> f.getKey().equals( entry.getKey() ) || f.getDisplayName().equals( entry.getKey() ) )
                                                                   .findFirst();
      if( !field.isPresent() )
      {
        throw new ClientMessageException( "The ticket field was not found for the key or label: '" + entry.getKey() + "'" );
      }
      FieldEditDefinition editDefinition = field.get().getEditDefinition();
      // For a new ticket, availability is checked with null instead of a ticket list.
      if( editDefinition != null && editDefinition.isAvailable( ticketToChange == null ? null : List.of( ticketToChange ) ) )
      {
        // Each field is converted and applied on its own with a single-entry map, so later entries
        // can overwrite data set by earlier ones.
        String value = editDefinition.convertStringValueToRequiredValueFormat( entry.getValue() );
        editDefinition.updateTicketData( mutableTicketData, Collections.singletonMap( editDefinition.getFieldKey(), value ) );
      }
      else
      {
        // Fields without an edit definition are rejected the same way as unavailable ones. Any
        // rejection throws away all fields collected so far.
        throw new ClientMessageException( "The ticket field '" + entry.getKey() + "' is not editable." );
      }
    }

    return mutableTicketData;
  }

  /**
   * Create a ExtensionArguments with the given map from request action.
   *
   * @param arguments
   *          the map with field name values from request of create ticket as Strings
   * @return the ExtensionArguments which represents the given map
   */
  public static ExtensionArguments createActionArguments( @Nonnull Map<String, String> arguments )
  {
    ExtensionArguments args = ExtensionArguments.create();
    List<ExtArg> extensionArguments = ServerPluginManager.getInstance().get( ExtArg.class );
    for( Entry<String, String> entry : arguments.entrySet() )
    {
      // Unlike ticket fields, action arguments match only by key, never by display name.
      Optional<ExtArg> argument = extensionArguments.stream().filter( candidate -> candidate.getKey().equals( entry.getKey() ) ).findFirst();
      if( !argument.isPresent() )
      {
        throw new ClientMessageException( "The ticket argument was not found for the key: '" + entry.getKey() + "'" );
      }

      try
      {
        ExtArg extArg = argument.get();
        Class valueType = extArg.getValueType();
        // Primitive and String-like value types are parsed as plain text. Every other type,
        // including boxed types such as Integer, is parsed as JSON. For example, an int argument
        // takes "5", while an Integer argument takes the JSON 5.
        Object value = resolvePrimitiveType( valueType, entry.getValue() );
        if( value == null )
        {
          value = extArg.fromJson( entry.getValue() );
        }
        args.put( extArg, value );
      }
      catch( JsonException | ClassCastException e )
      {
        // Only JSON and cast failures become client messages, and the whole argument set is
        // discarded.
        throw new ClientMessageException( "The ticket argument value can not be resolved for the key: '" + entry.getKey()
                                          + "' with the message: " + StringFunctions.getUserFriendlyErrorMessage( e ) );
      }
    }

    return args;
  }

  /**
   * Add attachments to ExtensionArguments for actions if the attachments plugin is loaded.
   */
  public static void addAttachmentsToActionArguments( ExtensionArguments extensionArgs,
                                                      HttpServletRequest request,
                                                      List<AttachmentDescription> attachments )
  {
    // The attachments helper refers to classes of the attachments plugin, so it is called only
    // when that plugin is loaded. Otherwise the attachments are silently ignored.
    if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
    {
      HelpDeskWebAPIAttachmentsHelper.addAttachmentsToExtensionArguments( extensionArgs, request, attachments );
    }
  }

  /**
   * Create a MutableReaStepData with the given fields list and {@link ReaStepField}.
   *
   * @param fields
   *          the map with field name values from request of create step as Strings
   * @return the MutableReaStepData which represents the given map
   */
  public static MutableReaStepData createMutableReaStepData( Map<String, String> fields )
  {
    MutableReaStepData reaStepData = new MutableReaStepData();
    List<ReaStepField> fieldsReaStep = ServerPluginManager.getInstance().get( ReaStepField.class );
    for( Entry<String, String> entry : fields.entrySet() )
    {
      Optional<ReaStepField> field = fieldsReaStep.stream().filter( f -> f.getKey().equals( entry.getKey() ) ).findFirst();
      if( !field.isPresent() )
      {
        throw new ClientMessageException( "The ticket step field was not found for the key: '" + entry.getKey() + "'" );
      }
      try
      {
        Class valueType = field.get().getValueType();
        // Same text-first, JSON-second resolution as for action arguments, but the JSON is parsed
        // directly into the field's value type.
        Object value = resolvePrimitiveType( valueType, entry.getValue() );
        if( value == null )
        {
          Json json = new Json();
          value = json.fromJson( entry.getValue(), valueType );
        }
        // The value is validated after conversion and before it is stored, so stored step values
        // have always passed validation.
        field.get().validate( value );
        reaStepData.put( field.get(), value );
      }
      catch( JsonException | ClassCastException e )
      {
        throw new ClientMessageException( "The ticket step value can not be resolved for the key: '" + entry.getKey()
                                          + "' with the message: " + StringFunctions.getUserFriendlyErrorMessage( e ) );
      }
    }
    return reaStepData;
  }

  /**
   * Resolve primitive types if possible.
   *
   * @param <T>
   *          the primitive type
   * @param clazz
   *          the type to return
   * @param value
   *          the value to resolve
   * @return the resolved value or null if not resolveable
   */
  private static <T> T resolvePrimitiveType( Class<T> clazz, String value )
  {
    // Besides primitives, this accepts String and any supertype of String such as Object. If no
    // property editor is registered for the type, the result is null, which sends the caller to
    // JSON parsing.
    if( clazz.isPrimitive() || clazz.isAssignableFrom( String.class ) )
    {
      PropertyEditor editor = PropertyEditorManager.findEditor( clazz );
      if( editor != null )
      {
        editor.setAsText( value );
        // For primitive types the editor returns the boxed value, for example "5" for int gives
        // Integer 5.
        return (T)editor.getValue();
      }
    }
    return null;
  }

  /**
   * Get the fields parameter and extract the fields to request. If the fields parameter is not set, set default value with all
   * fields for the current user.
   * 
   * @param request
   *          the Http request
   * @param allowAllFieldsConsumer
   *          {@link Consumer} notified with the field list when all fields should be requested.
   * @return the requested fields and in specific cases the allowAllFieldsConsumer may be notified that all fields
   *         are requested if the fields parameter is not set.
   */
  public static List<String> getRequestedFields( HttpServletRequest request, Consumer<List<String>> allowAllFieldsConsumer )
  {
    List<String> requestedFields = new ArrayList<>();
    String[] fields = request.getParameterValues( "fields" );
    if( fields != null )
    {
      // Only a single parameter value is split on commas. With "fields=a, b" the result is [a, b],
      // but "fields=a&fields=b,c" keeps "b,c" as one entry.
      if( fields.length == 1 )
      {
        fields = fields[0].split( "," );
      }
      // The resulting list has a fixed size. Elements can be replaced in place, but callers cannot
      // add to it.
      requestedFields = Arrays.asList( fields );
      requestedFields.replaceAll( requestedField -> requestedField.trim() );
    }
    else
    {
      UserManager userManager = UserManager.getInstance();
      UserAccount currentUserAccount = userManager.getCurrentUserAccount();
      // Only a logged-in, non-privileged account gets the all-fields list from the consumer.
      // Otherwise an empty list is returned.
      if( currentUserAccount != null && !currentUserAccount.getID().equals( UserManager.PRIVILEGED_ACCOUNT_ID ) )
      {
        allowAllFieldsConsumer.accept( requestedFields );
      }
    }
    return requestedFields;
  }

  /**
   * Check if the extracted ticketId is not null and
   * if the current User can access this ticketId for reading
   * and return this ticketId,
   * otherwise throws a forbidden exception.
   * 
   * @param ticketId
   *          the ticketId
   * @param response
   *          the Http Response
   * @return ticketId if it is not null
   * @throws AccessDeniedException
   *           when the ticket is not readable
   */
  @Nonnull
  public static Integer checkTicketReadAccessOrThrow( @Nullable Integer ticketId, HttpServletResponse response )
  {
    if( ticketId == null )
    {
      // A missing id is reported as a client error, not as forbidden.
      throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.ticketIdNotGiven" ) );
    }

    if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadTicket( ticketId ) )
    {
      // The forbidden status is written before throwing, so the response carries it however the
      // exception is handled later.
      ResponseWriter.forbidden( response );
      throw new AccessDeniedException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.accessDenied" ) );
    }

    return ticketId;
  }

  /**
   * Check if the extracted ticketId is not null and
   * if the current User can access this ticketId for writing
   * and return this ticketId,
   * otherwise throws a forbidden exception.
   * 
   * @param ticketId
   *          the ticketId
   * @param response
   *          the Http Response
   * @return ticketId if it is not null
   * @throws AccessDeniedException
   *           when the ticket is not writable
   */
  @Nonnull
  public static Integer checkTicketWriteAccessOrThrow( @Nullable Integer ticketId, HttpServletResponse response )
  {
    if( ticketId == null )
    {
      // Same order as the read check: client error for a missing id, forbidden status before the
      // exception.
      throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.ticketIdNotGiven" ) );
    }

    if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanWriteTicket( ticketId ) )
    {
      ResponseWriter.forbidden( response );
      throw new AccessDeniedException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.accessDenied" ) );
    }

    return ticketId;
  }

  /**
   * Check if the extracted reaStepId is not null and
   * if the current User can access this reaStepId for reading
   * and return this reaStepId,
   * otherwise throws a forbidden exception.
   *
   * @param reaStepId
   *          the ticket step id
   * @param response
   *          the Http Response
   * @return reaStepId if it is not null
   * @throws AccessDeniedException
   *           when the ticket step is not readable
   */
  @Nonnull
  public static Integer checkReaStepReadAccessOrThrow( @Nullable Integer reaStepId, HttpServletResponse response )
  {
    if( reaStepId == null )
    {
      // Same order as the ticket checks, but with the ticket step messages.
      throw new ClientMessageException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.step.notGiven" ) );
    }

    if( !TicketManager.getTicketPermissionChecker().checkCurrentUserCanReadReaStep( reaStepId ) )
    {
      ResponseWriter.forbidden( response );
      throw new AccessDeniedException( HelpDeskTicketWebAPIExtension.LANG.getMsg( "webapi.ticket.step.accessDenied" ) );
    }

    return reaStepId;
  }
}
