/*
 * Carries out ticket creation and actions on an in-memory operation model, then writes that model
 * to the database. createTicket and applyAction first check the request, then fill values and add
 * steps to the model, and then let the plug-in extensions extend it. Only write touches the
 * database: it collects what changed, writes all tickets of the model in one transaction through
 * inTransaction, runs the work left for after the write, and fires the events. inTransaction keeps
 * the shared runningWrites count raised while it holds a connection. It also publishes the
 * connection in a thread-local so that code called inside the work joins the transaction. On
 * failure it rolls back and gives back the ids of new tickets.
 */
package com.inet.helpdesk.ticketmanager;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.core.data.ServerDataException;
import com.inet.helpdesk.core.mail.AutoMailerFactory;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments;
import com.inet.helpdesk.core.ticketmanager.ExtensionArguments.DispatchNow;
import com.inet.helpdesk.core.ticketmanager.TicketManipulator;
import com.inet.helpdesk.core.ticketmanager.TicketManipulatorBackdoor.IDGeneratorBackdoor;
import com.inet.helpdesk.core.ticketmanager.extension.CreateTicketExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtension;
import com.inet.helpdesk.core.ticketmanager.extension.TicketActionExtensionFactory;
import com.inet.helpdesk.core.ticketmanager.extension.TicketSubOperations;
import com.inet.helpdesk.core.ticketmanager.extension.UpdateTicketDataExtension;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.model.ActionCheckError;
import com.inet.helpdesk.core.ticketmanager.model.BundleStepsFilter;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepData;
import com.inet.helpdesk.core.ticketmanager.model.MutableReaStepText;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketAttributes;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepTextVO;
import com.inet.helpdesk.core.ticketmanager.model.ReaStepVO;
import com.inet.helpdesk.core.ticketmanager.model.TicketPermissionContext;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.argcontainers.ProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.ChangedTicketVO;
import com.inet.helpdesk.core.ticketmanager.model.events.domain.TicketEventListener;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationAfterWriteAction;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationChangedTicket;
import com.inet.helpdesk.core.ticketmanager.model.operation.OperationNewReaStep;
import com.inet.helpdesk.core.ticketmanager.model.operation.TicketOperationModel;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.shared.model.Status;
import com.inet.helpdesk.ticketmanager.access.TicketActionCheckerImpl;
import com.inet.helpdesk.ticketmanager.access.TicketPermissionCheckerImpl;
import com.inet.helpdesk.ticketmanager.dao.TicketWriteDAO;
import com.inet.helpdesk.ticketmanager.internal.DefaultValueManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.MandatoryFieldsManagerImpl;
import com.inet.helpdesk.ticketmanager.internal.OperationChangedTicketImpl;
import com.inet.helpdesk.ticketmanager.internal.TicketChangeCollector;
import com.inet.helpdesk.ticketmanager.internal.TicketOperationModelImpl;
import com.inet.helpdesk.ticketmanager.trigger.TicketCreationJavaScriptTrigger;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.permissions.AccessDeniedException;
import com.inet.plugin.ServerPluginManager;
import com.inet.thread.ServerLock;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicInteger;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Creates tickets and applies actions: it checks the action, fills the defaults and checks the mandatory fields, runs
 * the new-ticket script and the registered extensions on an operation model, writes the model in one transaction and
 * then tells the {@link TicketEventListener}s of the changes.
 */
public class TicketManipulatorInternal implements TicketManipulator, TicketSubOperations
{
    /** The action of the first step of a new ticket. */
    static final int                          ACTION_NEW_TICKET = 4;

    /** The action that dispatches an inquiry to its resource. */
    static final int                          ACTION_DISPATCH   = 5;

    /** The action that edits the text of a step. */
    static final int                          ACTION_EDIT_REASTEP_TEXT = -22;

    /** The longest subject made from the text of a ticket. */
    private static final int                  MAX_SUBJECT_FROM_TEXT = 100;

    /**
     * Reader without permission checks; its DAO also starts the change collector in write.
     */
    private final TicketReaderImpl            reader;

    private final TicketPermissionCheckerImpl permissionChecker;

    private final TicketActionCheckerImpl     actionChecker;

    /**
     * Handed to every operation model to take new ticket and step ids. In inTransaction it is also
     * tested for the internal IDGenerator type, so that ids can be given back after a rollback.
     */
    private final IDGeneratorBackdoor         idGenerator;

    /**
     * Used by writeTicket for all inserts and updates on the connection of the transaction.
     */
    private final TicketWriteDAO              writeDAO          = new TicketWriteDAO();

    /**
     * Shared with the factory and raised only inside inTransaction here, so the factory's veto
     * sees these writes.
     */
    private final AtomicInteger               runningWrites;

    /**
     * @param reader the reader without checks
     * @param permissionChecker the permission checker
     * @param actionChecker the action checker
     * @param idGenerator the generator of new ids
     * @param runningWrites the count of the transactions being written, kept up by this manipulator
     */
    public TicketManipulatorInternal( TicketReaderImpl reader, TicketPermissionCheckerImpl permissionChecker, TicketActionCheckerImpl actionChecker,
                                      IDGeneratorBackdoor idGenerator, AtomicInteger runningWrites )
    {
        this.reader = reader;
        this.permissionChecker = permissionChecker;
        this.actionChecker = actionChecker;
        this.idGenerator = idGenerator;
        this.runningWrites = runningWrites;
    }

    /**
     * Makes a subject from the start of the text when none is given: the first line of the text that is not empty
     * (for HTML its plain text), cut to 100 characters with "..." at the end.
     *
     * @param subject the given subject, may be null
     * @param text the text of the ticket, may be null
     * @param html whether the text is HTML
     * @return the given subject if it is not blank, else the one made from the text ("" for a blank text)
     */
    @Nonnull
    public static String createSubjectIfMissing( @Nullable String subject, @Nullable String text, boolean html )
    {
        // A subject that is not blank is returned exactly as given, surrounding whitespace
        // included.
        if( subject != null && !subject.isBlank() )
        {
            return subject;
        }
        if( text == null )
        {
            return "";
        }
        // HTML is first reduced to plain text, so markup never ends up in the subject.
        String plain = html ? HtmlConverter.html2text( text ) : text;
        // \R matches any line break, such as \n, \r\n or \r, so the first non-blank line is found
        // whatever the line endings are.
        for( String line : plain.split( "\\R" ) )
        {
            String trimmed = line.strip();
            if( !trimmed.isEmpty() )
            {
                // A 150-character line gives its first 97 characters plus "...", 100 in all. A
                // line of exactly 100 characters is kept whole.
                return trimmed.length() > MAX_SUBJECT_FROM_TEXT ? trimmed.substring( 0, MAX_SUBJECT_FROM_TEXT - 3 ) + "..." : trimmed;
            }
        }
        return "";
    }

    // ------------------------------------------------------------------ creation

    @Override
    public TicketVO createTicket( ReaStepTextVO text, MutableTicketData ticketData, @Nullable String emailEingang, @Nullable ExtensionArguments extensionArgs )
    {
        // The arguments are copied, so extensions that add to them do not change the caller's
        // object.
        ExtensionArguments arguments = ExtensionArguments.copyOf( extensionArgs );
        TicketOperationModelImpl model = new TicketOperationModelImpl( reader, idGenerator );
        OperationChangedTicketImpl ticket = createTicket( ticketData, text, arguments, model );
        // The mail attribute is set after the model-based createTicket has filled the other
        // attributes.
        ticket.getNewTicketAttributes().put( Tickets.ATTRIBUTE_EMAIL_EINGANG, emailEingang );
        // Nothing reaches the database before this call. The returned ticket is read back after
        // the write.
        write( model );
        return reader.getTicket( ticket.getTicketId() );
    }

    @Override
    public OperationChangedTicketImpl createTicket( MutableTicketData ticketData, ReaStepTextVO actionText, @Nullable ExtensionArguments arguments,
                                                    TicketOperationModel ticketOperationModel )
    {
        ExtensionArguments args = arguments == null ? ExtensionArguments.create() : arguments;
        // The permission to create a ticket is checked before any data is copied or changed.
        ActionCheckError error = actionChecker.checkCreateNewTicket( args );
        if( error != null )
        {
            throw toException( error );
        }
        // The caller's data is copied, so the defaults, the script and the owner below never
        // change it.
        MutableTicketData data = ticketData.copy();
        UserAccount current = UserManager.getInstance().getCurrentUserAccount();
        boolean privileged = current != null && HDUsersAndGroups.isPrivilegedUser( current.getID() );
        // A logged-in user who is not privileged becomes the owner when none is given. A
        // privileged user, or creation without a logged-in user, leaves the owner unset.
        if( !data.containsKey( Tickets.FIELD_OWNER_GUID ) && current != null && !privileged )
        {
            data.put( Tickets.FIELD_OWNER_GUID, current.getID() );
        }
        GUID ownerID = data.get( Tickets.FIELD_OWNER_GUID );
        UserAccount owner = ownerID == null ? null : UserManager.getInstance().getUserAccount( ownerID );
        // The defaults are chosen with the owner's account in hand, which is null when no owner is
        // set.
        DefaultValueManagerImpl.getInstance().setDefaultValuesForNewTicket( actionText, data, owner );

        boolean scriptDispatches = false;
        if( TicketCreationJavaScriptTrigger.isConfigured() )
        {
            try
            {
                // The script may change the data and reports whether the ticket should be
                // dispatched. Its ServerDataException is rethrown as an unchecked
                // PersistenceException.
                scriptDispatches = new TicketCreationJavaScriptTrigger( getConnectionFactory() ).apply( owner, args, data, actionText.getText() );
            }
            catch( ServerDataException e )
            {
                throw new com.inet.error.PersistenceException( e );
            }
        }
        DispatchNow dispatch = args.get( ExtensionArguments.EXTARG_DISPATCH_NOW );
        if( dispatch == null )
        {
            // An explicit dispatch argument always wins. Without one, dispatching is wanted if the
            // script asks for it or the current user is a supporter.
            dispatch = scriptDispatches || HDUsersAndGroups.isSupporter( current ) ? DispatchNow.IF_RESOURCE_AVAILABLE : DispatchNow.NOT;
        }
        // Dispatching also needs a resource. A supporter who creates a ticket without a resource
        // gets IF_RESOURCE_AVAILABLE, yet dispatchNow stays false.
        boolean dispatchNow = dispatch == DispatchNow.IF_RESOURCE_AVAILABLE && data.hasValue( Tickets.FIELD_RESOURCE_GUID );

        MandatoryFieldsManagerImpl mandatory = MandatoryFieldsManagerImpl.getInstance();
        // The user mandatory fields are enforced only for non-supporters. The dispatcher mandatory
        // fields are enforced only when the ticket will be dispatched right away.
        if( !HDUsersAndGroups.isSupporter( current ) )
        {
            mandatory.checkMandatoryUserValuesOnTicketCreation( data, args );
        }
        if( dispatchNow )
        {
            mandatory.checkMandatoryDispatcherValuesOnTicketCreation( data, args );
        }
        // Validation runs after the defaults and the script, so the values they set are validated
        // too.
        data.validateAllForValidValue();

        // The model passed in must be a TicketOperationModelImpl; any other model type fails with
        // a ClassCastException here.
        TicketOperationModelImpl model = (TicketOperationModelImpl)ticketOperationModel;
        OperationChangedTicketImpl ticket = model.addNewTicket();
        long now = System.currentTimeMillis();
        ActionVO createAction = ActionManager.getInstance().get( ACTION_NEW_TICKET );
        GUID currentID = current == null ? null : current.getID();
        MutableTicketAttributes attributes = ticket.getNewTicketAttributes();
        // The status comes from the new-ticket action when that action exists and names a status
        // of 0 or more; otherwise it is Status.OPEN_MIN.
        attributes.put( Tickets.ATTRIBUTE_STATUS_ID, Integer.valueOf( createAction != null && createAction.getStatusID() >= 0 ? createAction.getStatusID() : Status.OPEN_MIN ) );
        attributes.put( Tickets.ATTRIBUTE_INQUIRY_DATE, Long.valueOf( now ) );
        attributes.put( Tickets.ATTRIBUTE_LAST_CHANGED, Long.valueOf( now ) );
        attributes.put( Tickets.ATTRIBUTE_LAST_EDITOR_GUID, currentID );
        attributes.put( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID, currentID );
        attributes.put( Tickets.ATTRIBUTE_SUM_TIME, Integer.valueOf( 0 ) );
        attributes.put( Tickets.ATTRIBUTE_ATTACHMENTS, Boolean.FALSE );
        attributes.put( Tickets.ATTRIBUTE_AUTOESCALATED, Boolean.FALSE );
        attributes.put( Tickets.ATTRIBUTE_ITIL_COUNT, Integer.valueOf( 0 ) );
        // The checked data goes in after the fixed attributes, as the ticket's field values.
        ticket.getNewTicketData().putAll( data );

        MutableReaStepData stepData = new MutableReaStepData();
        // The first step gets a processing time that starts and ends at the same moment, so its
        // length is zero.
        stepData.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( now, now ) );
        OperationNewReaStep firstStep = ticket.addReaStep( ACTION_NEW_TICKET, stepData, MutableReaStepText.of( actionText.getText(), actionText.hasHtmlContent() ) );
        // The id of the initial step lets writeTicket find this step. Its text is stored with the
        // ticket row and not with the step.
        attributes.put( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID, Integer.valueOf( firstStep.getReaStepId() ) );

        // The create extensions run once the ticket and its first step are in the model, so they
        // can extend both through this object.
        for( CreateTicketExtensionFactory factory : ServerPluginManager.getInstance().get( CreateTicketExtensionFactory.class ) )
        {
            CreateTicketExtensionFactory.CreateTicketExtension extension = factory.createIfApplicable( ticket, args );
            if( extension != null )
            {
                extension.extendTicketCreation( ticket, this );
            }
        }
        // When action 4 is not defined, no action extensions run and no automatic mails are queued
        // for the creation.
        if( createAction != null )
        {
            runActionExtensions( createAction, ticket, firstStep, args );
            addAutoMails( createAction, ticket, args );
        }
        if( dispatchNow )
        {
            ActionVO dispatchAction = ActionManager.getInstance().get( ACTION_DISPATCH );
            if( dispatchAction != null )
            {
                // Dispatching adds a second step through the unchecked applyAction. It is skipped
                // when action 5 is not defined.
                applyAction( ticket, new MutableReaStepData(), ReaStepTextVO.empty(), dispatchAction, args );
            }
        }
        return ticket;
    }

    // ------------------------------------------------------------------ actions

    @Override
    public int applyAction( int ticketId, MutableReaStepData reaStepData, ReaStepTextVO text, ActionVO action, @Nullable ExtensionArguments extensionArgs )
    {
        // The lock is held through the existence check, the checked apply and the write, so no
        // other locked change to the ticket comes in between.
        try( ServerLock lock = TicketManipulatorSync.getTicketLock( ticketId ) )
        {
            if( reader.getTicket( ticketId ) == null )
            {
                throw new IllegalArgumentException( Tickets.MSG.getMsg( "error.ticketDoesNotExist", Integer.valueOf( ticketId ) ) );
            }
            TicketOperationModelImpl model = new TicketOperationModelImpl( reader, idGenerator );
            // The mandatory fields are always enforced on this public path, and the caller's
            // arguments are copied first.
            OperationNewReaStep step = applyActionChecked( model.getChangedTicket( ticketId ), reaStepData, text, action, ExtensionArguments.copyOf( extensionArgs ), true );
            write( model );
            return step.getReaStepId();
        }
    }

    @Override
    public void applyActionWithChecks( OperationChangedTicket ticketOperation, MutableReaStepData reaStepData, ReaStepTextVO actionText, ActionVO action,
                                       ExtensionArguments arguments, boolean enforceMandatoryFields )
    {
        applyActionChecked( ticketOperation, reaStepData, actionText, action, arguments, enforceMandatoryFields );
    }

    /**
     * Checks the action for the current user and the ticket as the operation has changed it so far, applies it (or the
     * action a plug-in transforms it to) and checks the mandatory fields of the result.
     */
    private OperationNewReaStep applyActionChecked( OperationChangedTicket ticketOperation, MutableReaStepData reaStepData, ReaStepTextVO actionText,
                                                    ActionVO action, @Nullable ExtensionArguments arguments, boolean enforceMandatoryFields )
    {
        ExtensionArguments args = arguments == null ? ExtensionArguments.create() : arguments;
        // The check sees the ticket with the changes the operation has made so far, not as it is
        // stored.
        TicketVO ticket = ticketOperation.createIntermediateTicketVO();
        TicketPermissionContext context = permissionChecker.getTicketPermissionInfo( ticket );
        ActionCheckError error = actionChecker.checkAction( action, ticket, context );
        if( error != null )
        {
            throw toException( error );
        }
        for( TicketActionExtensionFactory factory : getActionExtensionFactories() )
        {
            // Factories are asked in descending priority. The first one that turns the request
            // into a different action ends the loop, and the new action with its own arguments
            // goes through all checks again.
            TicketActionExtensionFactory.ActionTransformation transformation = factory.transformActionRequest( ticketOperation, action, args );
            if( transformation != null && !Objects.equals( transformation.getAction(), action ) )
            {
                return applyActionChecked( ticketOperation, reaStepData, actionText, transformation.getAction(), transformation.getArguments(), enforceMandatoryFields );
            }
        }
        OperationNewReaStep step = applyAction( ticketOperation, reaStepData, actionText, action, args );
        if( enforceMandatoryFields )
        {
            // The mandatory check looks at the ticket after the action, taking each field's value,
            // or its default when the value is invalid. The ticket from before the action is
            // passed alongside.
            TicketVO result = ticketOperation.createIntermediateTicketVO();
            MutableTicketData finalData = new MutableTicketData();
            result.getIncludedFields().forEach( field -> finalData.putValidOrDefaultValue( field, result.getValue( field ) ) );
            MandatoryFieldsManagerImpl.getInstance().checkMandatoryFields( ticket, action, finalData, context, args );
        }
        return step;
    }

    /**
     * Applies an action without checks of the action: checks the values of the ticket fields given with it
     * ({@link ExtensionArguments#EXTARG_TICKET_DATA}) as creating a ticket does, adds its step, sets the status the action
     * leads to and those ticket fields, runs the extensions of the action and leaves its automatic mail
     * ({@link AutoMailerFactory}) to be sent after the write.
     */
    @Override
    public OperationNewReaStep applyAction( OperationChangedTicket ticketOperation, MutableReaStepData reaStepData, ReaStepTextVO actionText, ActionVO action,
                                            @Nullable ExtensionArguments arguments )
    {
        ExtensionArguments args = arguments == null ? ExtensionArguments.create() : arguments;
        MutableTicketData changes = args.get( ExtensionArguments.EXTARG_TICKET_DATA );
        if( changes != null )
        {
            // Ticket fields that come with the action are validated before the step is added, so
            // an invalid value leaves the operation untouched.
            changes.validateAllForValidValue();
        }
        long now = System.currentTimeMillis();
        MutableReaStepData fields = reaStepData.copy();
        if( !fields.containsField( ReaStepVO.FIELD_PROCESSING_TIME ) )
        {
            // Without a given processing time, the step lasts the action's time in minutes. For
            // 15, the end is now plus 900000 ms. The L suffix keeps the product in long
            // arithmetic.
            fields.put( ReaStepVO.FIELD_PROCESSING_TIME, ProcessingTime.of( now, now + action.getTime() * 60000L ) );
        }
        ReaStepTextVO text = actionText == null ? ReaStepTextVO.empty() : actionText;
        OperationNewReaStep step = ticketOperation.addReaStep( action.getId(), fields, MutableReaStepText.of( text.getText(), text.hasHtmlContent() ) );
        // Every step records the action's lump sum as a Double attribute.
        step.getAttributes().put( ReaStepVO.ATTRIBUTE_LUMP_SUM, Double.valueOf( action.getLumpSum() ) );

        if( changes != null )
        {
            ticketOperation.getNewTicketData().putAll( changes );
        }
        MutableTicketAttributes attributes = ticketOperation.getNewTicketAttributes();
        // A negative status id means the action leaves the status as it is.
        if( action.getStatusID() >= 0 )
        {
            attributes.put( Tickets.ATTRIBUTE_STATUS_ID, Integer.valueOf( action.getStatusID() ) );
        }
        GUID currentID = UserManager.getInstance().getCurrentUserAccountID();
        attributes.put( Tickets.ATTRIBUTE_LAST_CHANGED, Long.valueOf( now ) );
        attributes.put( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID, currentID );
        // The last-changed time and user are always set, but the last editor is set only when the
        // step carries text.
        if( !text.isEmpty() )
        {
            attributes.put( Tickets.ATTRIBUTE_LAST_EDITOR_GUID, currentID );
        }
        // The extensions run before the mails are queued, so mail factories see the ticket as the
        // extensions left it.
        runActionExtensions( action, ticketOperation, step, args );
        addAutoMails( action, ticketOperation, args );
        return step;
    }

    /**
     * Leaves the automatic mails of an action ({@link AutoMailerFactory}) to be sent after the write.
     */
    private static void addAutoMails( ActionVO action, OperationChangedTicket ticketOperation, ExtensionArguments args )
    {
        for( AutoMailerFactory mailer : ServerPluginManager.getInstance().get( AutoMailerFactory.class ) )
        {
            // Mails are only queued in the operation; write runs them after a successful commit.
            OperationAfterWriteAction mail = mailer.createAutoMailer( ticketOperation, action, args );
            if( mail != null )
            {
                ticketOperation.getAfterWriteOperations().add( mail );
            }
        }
    }

    private static List<TicketActionExtensionFactory> getActionExtensionFactories()
    {
        List<TicketActionExtensionFactory> factories = new ArrayList<>( ServerPluginManager.getInstance().get( TicketActionExtensionFactory.class ) );
        // Sorted by descending priority. List.sort is stable, so factories with equal priority
        // keep the plug-in manager's order.
        factories.sort( Comparator.comparingInt( TicketActionExtensionFactory::getExecutionPriority ).reversed() );
        return factories;
    }

    private void runActionExtensions( ActionVO action, OperationChangedTicket ticket, OperationNewReaStep step, ExtensionArguments args )
    {
        for( TicketActionExtensionFactory factory : getActionExtensionFactories() )
        {
            // The step's fields are given to the factory, so it can decide whether its extension
            // applies to this step.
            TicketActionExtension extension = factory.createIfApplicable( ticket, action, args, step.getFields() );
            if( extension != null )
            {
                extension.extendTicketAction( action, ticket, step, this );
            }
        }
    }

    /**
     * @param error the error of a check
     * @return the exception to throw for it: access denied for a missing permission or login, else an illegal argument
     */
    public static RuntimeException toException( ActionCheckError error )
    {
        // ACCESS_DENIED and NOT_LOGGED_IN become AccessDeniedException; every other code becomes
        // IllegalArgumentException.
        switch( error.getErrorCode() )
        {
            case ACCESS_DENIED:
            case NOT_LOGGED_IN:
                return new AccessDeniedException( error.getErrorMessage() );
            default:
                return new IllegalArgumentException( error.getErrorMessage() );
        }
    }

    // ------------------------------------------------------------------ further sub operations

    @Override
    public List<ReaStepVO> getReaStepsForTicket( int ticketId, BundleStepsFilter stepFilter )
    {
        // Returns the steps without permission checks.
        return reader.getReaStepsForTicket( ticketId, stepFilter );
    }

    /**
     * Applies the text change of a step that the arguments name ({@link ExtensionArguments#EXTARG_CHANGED_REA_STEP}):
     * after the check that the current user may edit it, the extensions of the edit action (-22) do the change.
     */
    @Override
    public void applyActionEditReaStepText( OperationChangedTicket ticketOperation, ExtensionArguments arguments )
    {
        ExtensionArguments.EditReastepTextActionExtensionData data = arguments.get( ExtensionArguments.EXTARG_CHANGED_REA_STEP );
        if( data == null )
        {
            throw new IllegalArgumentException( "No step to change given" );
        }
        // The permission to edit the named step is checked before the edit action is looked up.
        ActionCheckError error = actionChecker.checkAktionEditReastepText( data.getChangedReaStepID() );
        if( error != null )
        {
            throw toException( error );
        }
        ActionVO editAction = ActionManager.getInstance().get( ACTION_EDIT_REASTEP_TEXT );
        if( editAction == null )
        {
            throw new IllegalStateException( "The action to edit the text of steps is missing" );
        }
        // The step gets no text and no fields of its own. The arguments are passed on so that the
        // extensions of action -22 find the step to change.
        applyAction( ticketOperation, new MutableReaStepData(), ReaStepTextVO.empty(), editAction, arguments );
    }

    @Override
    public void updateDeadlineExFlagInDatabase( int ticketId, boolean exFlag )
    {
        // Writes straight on a connection of its own and not through inTransaction. It is
        // therefore not counted in runningWrites and fires no events.
        try( Connection con = getConnectionFactory().getConnection(); PreparedStatement st = con.prepareStatement( "UPDATE tblBuendel SET DeadLine = ? WHERE BunID = ?" ) )
        {
            // The flag is stored as 1 or 0.
            st.setInt( 1, exFlag ? 1 : 0 );
            st.setInt( 2, ticketId );
            st.executeUpdate();
        }
        catch( SQLException e )
        {
            throw new com.inet.error.PersistenceException( e );
        }
    }

    /**
     * Tells the listeners, among them the search index, that the ticket changed, so that they read it again.
     */
    @Override
    public void indexTicketTagDeadlineFailed( int ticketID )
    {
        TicketVO ticket = reader.getTicket( ticketID );
        if( ticket != null )
        {
            List<ChangedTicketVO> changes = new ArrayList<>();
            // The old and new ticket are the same object and the set of changed fields is empty.
            // Listeners only learn that the ticket should be read again.
            changes.add( new ChangedTicketVO( ticket, ticket, java.util.Collections.emptySet() ) );
            fireEvents( changes );
        }
    }

    @Override
    public void updateTicketDataWithChecks( OperationChangedTicket ticketOperation, MutableTicketData ticketData )
    {
        TicketVO ticket = ticketOperation.createIntermediateTicketVO();
        // The action check, then the mandatory check for this update, both on the ticket as
        // changed so far, then the update itself.
        ActionCheckError error = actionChecker.checkAktionUpdateTicketData( ticket, ticketData );
        if( error != null )
        {
            throw toException( error );
        }
        MandatoryFieldsManagerImpl.getInstance().checkMandatoryFieldsForUpdateTicketData( ticket, ticketData, ExtensionArguments.create() );
        updateTicketData( ticketOperation, ticketData );
    }

    /**
     * Puts the new values into the change of the ticket, adds a step for each changed field and runs the
     * {@link UpdateTicketDataExtension}s.
     */
    @Override
    public void updateTicketData( OperationChangedTicket ticketOperation, MutableTicketData ticketData )
    {
        MutableTicketData changed = new MutableTicketData();
        for( TicketField<Object> field : ticketData.getIncludedFields() )
        {
            // Only values that differ from the operation's current value are kept. Setting a field
            // to the value it already has adds nothing.
            if( !Objects.equals( ticketOperation.getFieldValue( field ), ticketData.get( field ) ) )
            {
                changed.putValidOrDefaultValue( field, ticketData.get( field ) );
            }
        }
        // When nothing changed, no step is added, no timestamp is set and no extension runs.
        if( changed.isEmpty() )
        {
            return;
        }
        // Change steps are made only for existing tickets, because a new ticket has no stored
        // values to compare with.
        if( !ticketOperation.isNew() )
        {
            TicketVO old = ticketOperation.getOldTicket().get();
            for( TicketField<Object> field : changed.getIncludedFields() )
            {
                // Each changed field gets its own change step, from the stored ticket's value to
                // the new value.
                field.createStringFieldChangeReaStep( old.getValue( field ), changed.get( field ), null, ticketOperation );
            }
        }
        ticketOperation.getNewTicketData().putAll( changed );
        ticketOperation.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED, Long.valueOf( System.currentTimeMillis() ) );
        ticketOperation.getNewTicketAttributes().put( Tickets.ATTRIBUTE_LAST_CHANGED_BY_GUID, UserManager.getInstance().getCurrentUserAccountID() );
        for( UpdateTicketDataExtension extension : ServerPluginManager.getInstance().get( UpdateTicketDataExtension.class ) )
        {
            // The extensions receive only the fields that actually changed, with fresh empty
            // arguments.
            extension.ticketDataUpdated( ticketOperation, changed, ExtensionArguments.create() );
        }
    }

    // ------------------------------------------------------------------ writing

    private static ConnectionFactory getConnectionFactory()
    {
        return ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class );
    }

    /**
     * Writes all changes of a model in one transaction, runs the work left for after the write and tells the
     * listeners.
     *
     * @param model the model
     */
    void write( TicketOperationModelImpl model )
    {
        // Every ticket and step of the model is collected before the transaction runs, so the
        // events can describe the changes afterwards.
        TicketChangeCollector collector = TicketChangeCollector.start( reader.getDAO(), false );
        for( OperationChangedTicketImpl ticket : model.getChangedTicketImpls() )
        {
            if( ticket.isNew() )
            {
                collector.collectNewCreatedTicket( ticket.getTicketId() );
            }
            else
            {
                collector.collectChangedTicket( ticket.getTicketId() );
            }
            for( OperationChangedReaStep step : ticket.getChangedReaSteps() )
            {
                collector.markUpdatedReaStep( ticket.getTicketId(), step.getReaStepId() );
            }
            for( OperationNewReaStep step : ticket.getAddedReaSteps() )
            {
                collector.markAddedReaStep( ticket.getTicketId(), step.getReaStepId() );
            }
        }
        // All tickets of the model are written in one transaction. The model is passed so that a
        // failure gives back the ids of its new tickets.
        inTransaction( con -> {
            for( OperationChangedTicketImpl ticket : model.getChangedTicketImpls() )
            {
                writeTicket( con, ticket );
            }
        }, model );
        // Reached only after a commit, because inTransaction rethrows on failure. A failing
        // after-write action is logged and the rest still run.
        for( OperationChangedTicketImpl ticket : model.getChangedTicketImpls() )
        {
            ticket.getAfterWriteOperations().forEach( action -> {
                try
                {
                    action.execute();
                }
                catch( RuntimeException e )
                {
                    HDLogger.error( e );
                }
            } );
        }
        // Events come last, after the mails and other after-write work.
        fireEvents( collector.collectChanges().getDataForEvent() );
    }

    private void writeTicket( Connection con, OperationChangedTicketImpl ticket ) throws SQLException
    {
        int ticketId = ticket.getTicketId();
        List<OperationNewReaStep> added = ticket.getAddedReaSteps();
        // For a new ticket, the added step whose id equals this attribute is the one whose text is
        // stored with the ticket.
        Integer initialStep = ticket.getNewTicketAttributes().get( Tickets.ATTRIBUTE_INITIAL_REA_STEP_ID );
        if( ticket.isNew() )
        {
            // A new ticket without a matching initial step fails the transaction, which rolls
            // everything back.
            OperationNewReaStep first = added.stream().filter( s -> initialStep != null && s.getReaStepId() == initialStep.intValue() ).findFirst()
                                             .orElseThrow( () -> new IllegalStateException( "The new ticket " + ticketId + " has no first step" ) );
            writeDAO.insertTicket( con, ticketId, ticket.getNewTicketAttributes(), ticket.getNewTicketData(), first.getText() );
        }
        else
        {
            writeDAO.updateTicket( con, ticketId, ticket.getNewTicketAttributes(), ticket.getNewTicketData() );
        }
        for( OperationNewReaStep step : added )
        {
            boolean first = initialStep != null && step.getReaStepId() == initialStep.intValue();
            // The first step of a new ticket is inserted without text, because its text went into
            // the ticket row.
            writeDAO.insertReaStep( con, step.getReaStepId(), step.getAttributes(), step.getFields(), first ? null : step.getText() );
        }
        for( OperationChangedReaStep step : ticket.getChangedReaSteps() )
        {
            // Changed steps are updated after the new ones are inserted, with their changed fields
            // and text.
            writeDAO.updateReaStep( con, step.getReaStepId(), step.getChangedFields(), step.getText() );
        }
    }

    /**
     * Work on the connection of a transaction.
     */
    @FunctionalInterface
    interface TransactionWork
    {
        /**
         * @param con the connection of the transaction
         * @throws SQLException if the work fails
         */
        void run( Connection con ) throws SQLException;
    }

    /**
     * Runs work in a transaction: on failure it is rolled back and the ids of the new tickets of the model are given
     * back.
     *
     * @param work the work
     * @param model the model of the work, null if it creates no ticket
     */
    void inTransaction( TransactionWork work, @Nullable TicketOperationModelImpl model )
    {
        Connection con = null;
        // The counter is raised before the connection is taken, so the veto covers the whole
        // transaction. It is lowered in finally.
        runningWrites.incrementAndGet();
        try
        {
            con = getConnectionFactory().getConnection();
            // Autocommit is off so that all of the work commits or rolls back together.
            con.setAutoCommit( false );
            // The thread-local makes the connection of the transaction available to code called
            // from the work; it is removed in finally.
            ConnectionFactory.TRANSACTION_CONNECTION.set( con );
            work.run( con );
            con.commit();
        }
        catch( SQLException | RuntimeException e )
        {
            if( con != null )
            {
                try
                {
                    // A failing rollback is only logged, so the original exception is still the
                    // one thrown.
                    con.rollback();
                }
                catch( SQLException ex )
                {
                    HDLogger.error( ex );
                }
            }
            // Ids are given back only for new tickets and only when the generator is the internal
            // IDGenerator.
            if( model != null && idGenerator instanceof com.inet.helpdesk.ticketmanager.internal.IDGenerator )
            {
                model.getChangedTicketImpls().stream().filter( OperationChangedTicketImpl::isNew )
                     .forEach( t -> ( (com.inet.helpdesk.ticketmanager.internal.IDGenerator)idGenerator ).transactionFailed( t.getTicketId() ) );
            }
            // Runtime exceptions are rethrown as they are, and an SQLException is wrapped in the
            // unchecked PersistenceException.
            throw e instanceof RuntimeException ? (RuntimeException)e : new com.inet.error.PersistenceException( e );
        }
        finally
        {
            runningWrites.decrementAndGet();
            ConnectionFactory.TRANSACTION_CONNECTION.remove();
            if( con != null )
            {
                try
                {
                    try
                    {
                        // Autocommit is restored before close, and close sits in an inner finally
                        // so it runs even if that fails. Either failure is logged and not thrown.
                        con.setAutoCommit( true );
                    }
                    finally
                    {
                        con.close();
                    }
                }
                catch( SQLException ex )
                {
                    HDLogger.error( ex );
                }
            }
        }
    }

    /**
     * Tells the registered {@link TicketEventListener}s of changes; a failing listener does not stop the others.
     *
     * @param changes the changes
     */
    public static void fireEvents( List<ChangedTicketVO> changes )
    {
        // An empty list calls no listener.
        if( changes.isEmpty() )
        {
            return;
        }
        for( TicketEventListener listener : ServerPluginManager.getInstance().get( TicketEventListener.class ) )
        {
            try
            {
                // Each listener receives the whole list. One that throws a runtime exception is
                // logged, and the next listener is still called.
                listener.ticketsChanged( changes );
            }
            catch( RuntimeException e )
            {
                HDLogger.error( e );
            }
        }
    }
}
