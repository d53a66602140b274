/*
 * Holds the shared ticket model: one instance of each built-in attribute and field, the lists that
 * choose which of them get their own storage column or are registered for new tickets, and the
 * field definitions with their sort indexes. getTicketIDForEmailSubject builds the ticket id text
 * for mail subjects. It joins the configured prefix, the id name, the number encoded by
 * encodeTicketId, the server uid and the suffix. decodeTicketID undoes that encoding and checks it
 * digit by digit. The end-user visibility methods and the by-key lookups scan the extensions
 * registered with the plugin managers at call time, so their results depend on what is registered
 * then.
 */
package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.annotations.InternalApi;
import com.inet.classloader.I18nMessages;
import com.inet.config.ConfigValue;
import com.inet.config.ConfigurationManager;
import com.inet.helpdesk.config.HDConfigKeys;
import com.inet.helpdesk.config.TicketIdDefList;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.AbstractTicketFieldDefinitionForTicketOwner;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionAdditionalAccess;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionAppointment;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionBundleImage;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCategoryId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionClassificationId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom1;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom2;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom3;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom4;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom5;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom6;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionCustom7;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionDeadline;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionEscalation;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionIdentifier;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionInquiryDate;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionItilId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionItilLinkCount;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionLastChanged;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionLastChangedById;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionLastEditorId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionOwnerId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionPriorityId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionResourceId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionResubmission;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionStatusId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionSubject;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionSumTime;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTargetTime;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketId;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketIdReference;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionTicketOwnerEmail;
import com.inet.helpdesk.core.ticketmanager.fielddefinitions.TicketFieldDefinitionWorkflowImage;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttribute;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeAutoEscalated;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeBundleId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeClosedDate;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeDispatchingReaStepId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEmailEingang;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationLight;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeEscalationTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeHasAttachments;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeIdDummy;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeInitialReaStepId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeInquiryDate;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeItilCount;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeLastChanged;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeLastChangedByGuid;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeLastEditorGuid;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeStatusId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeSumTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeTerminVereinbarung;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeWiedervorlageDate;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeWorkflowId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketAttributeWorkflowStartDate;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldAnnotation;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldCategoryId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldClassificationId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldCustomField;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldDeadline;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldIdentifier;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldItilId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldLinks;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldOwnerGuid;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldPriorityId;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldResourceGuid;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldSubject;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldTargetTime;
import com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess.TicketFieldAdditionalAccess;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.http.servlet.ClientLocale;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.ui.fields.user.UserFieldDefinition;

import java.nio.charset.StandardCharsets;
import java.text.NumberFormat;
import java.text.ParsePosition;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Central registry of the ticket model for this installation.
 * Collects all built-in ticket attributes, fields, and field definitions.
 */
@InternalApi
public class Tickets
{
    /**
     * Static message lookup for the ticket manager language resources, shared by every caller of
     * this class.
     */
    public static final I18nMessages MSG = new I18nMessages( "com.inet.helpdesk.core.ticketmanager.i18n.LanguageResources", Tickets.class );

    // region Keys
    public static final String KEY_TICKET_ID = "ticketid";
    // endregion

    // region Ticket Attributes
    /**
     * Special attribute field for the ticket id.
     */
    public static final TicketAttributeIdDummy ATTRIBUTE_TICKET_ID = new TicketAttributeIdDummy();
    /**
     * Attribute for the id of the first {@link com.inet.helpdesk.core.reastep.model.ReaStep}.
     */
    public static final TicketAttributeInitialReaStepId ATTRIBUTE_INITIAL_REA_STEP_ID = new TicketAttributeInitialReaStepId();
    /**
     * Each attribute constant is a single shared instance, and the lists built below hold these
     * same objects rather than copies made per call.
     */
    public static final TicketAttributeDispatchingReaStepId ATTRIBUTE_DISPATCHING_REA_STEP_ID = new TicketAttributeDispatchingReaStepId();
    public static final TicketAttributeStatusId ATTRIBUTE_STATUS_ID = new TicketAttributeStatusId();
    public static final TicketAttributeInquiryDate ATTRIBUTE_INQUIRY_DATE = new TicketAttributeInquiryDate();
    /**
     * Same text as the fallback name that getTicketIDForEmailSubject uses when no ticket id
     * definition is configured.
     */
    public static final String DEFAULT_TICKET_ID_STRING = "TicketID";
    public static final TicketAttributeLastEditorGuid ATTRIBUTE_LAST_EDITOR_GUID = new TicketAttributeLastEditorGuid();
    public static final TicketAttributeLastChanged ATTRIBUTE_LAST_CHANGED = new TicketAttributeLastChanged();
    public static final TicketAttributeEmailEingang ATTRIBUTE_EMAIL_EINGANG = new TicketAttributeEmailEingang();
    public static final TicketAttributeSumTime ATTRIBUTE_SUM_TIME = new TicketAttributeSumTime();
    public static final TicketAttributeBundleId ATTRIBUTE_BUNDLE_ID = new TicketAttributeBundleId();
    public static final TicketAttributeWorkflowId ATTRIBUTE_WORKFLOW_ID = new TicketAttributeWorkflowId();
    public static final TicketAttributeWorkflowStartDate ATTRIBUTE_WORKFLOW_START_DATE = new TicketAttributeWorkflowStartDate();
    public static final TicketAttributeHasAttachments ATTRIBUTE_ATTACHMENTS = new TicketAttributeHasAttachments();
    public static final TicketAttributeAutoEscalated ATTRIBUTE_AUTOESCALATED = new TicketAttributeAutoEscalated();
    public static final TicketAttributeLastChangedByGuid ATTRIBUTE_LAST_CHANGED_BY_GUID = new TicketAttributeLastChangedByGuid();
    public static final TicketAttributeClosedDate ATTRIBUTE_CLOSE_DATE = new TicketAttributeClosedDate();
    public static final TicketAttributeEscalationLight ATTRIBUTE_ESCALATION_LIGHT = new TicketAttributeEscalationLight();
    /**
     * Deadline of the current ReaStep.
     */
    public static final TicketAttributeEscalationTime ATTRIBUTE_ESCALATION_TIME = new TicketAttributeEscalationTime();
    public static final TicketAttributeItilCount ATTRIBUTE_ITIL_COUNT = new TicketAttributeItilCount();
    /**
     * Every field constant from here to FIELD_LINKS goes into getFieldsWithValuesInOwnColumns.
     * FIELD_ADDITIONAL_ACCESS is added only by getFieldsForRegistration.
     */
    public static final TicketFieldDeadline FIELD_DEADLINE = new TicketFieldDeadline();
    public static final TicketFieldResourceGuid FIELD_RESOURCE_GUID = new TicketFieldResourceGuid();
    public static final TicketFieldTargetTime FIELD_TARGET_TIME = new TicketFieldTargetTime();
    public static final TicketFieldItilId FIELD_ITIL_ID = new TicketFieldItilId();
    public static final TicketFieldClassificationId FIELD_CLASSIFICATION_ID = new TicketFieldClassificationId();
    public static final TicketFieldPriorityId FIELD_PRIORITY_ID = new TicketFieldPriorityId();
    /**
     * The ticket subject.
     */
    public static final TicketFieldSubject FIELD_SUBJECT = new TicketFieldSubject();
    /**
     * The ticket annotation. This is not the same as appointment.
     */
    public static final TicketFieldAnnotation FIELD_ANNOTATION = new TicketFieldAnnotation();
    public static final TicketFieldIdentifier FIELD_IDENTIFIER = new TicketFieldIdentifier();
    public static final TicketFieldCategoryId FIELD_CATEGORY_ID = new TicketFieldCategoryId();
    public static final TicketFieldOwnerGuid FIELD_OWNER_GUID = new TicketFieldOwnerGuid();
    public static final TicketAttributeWiedervorlageDate ATTRIBUTE_WIEDERVORLAGEDATE = new TicketAttributeWiedervorlageDate();
    public static final TicketAttributeTerminVereinbarung ATTRIBUTE_TERMINVEREINBARUNG = new TicketAttributeTerminVereinbarung();
    /**
     * The seven custom fields come from factory methods of TicketFieldCustomField rather than
     * constructors. Each has a matching TicketFieldDefinitionCustomN in
     * getFieldDefinitionsForRegistration.
     */
    public static final TicketFieldCustomField FIELD_CUSTOM_1 = TicketFieldCustomField.createFirst();
    public static final TicketFieldCustomField FIELD_CUSTOM_2 = TicketFieldCustomField.createSecond();
    public static final TicketFieldCustomField FIELD_CUSTOM_3 = TicketFieldCustomField.createThird();
    public static final TicketFieldCustomField FIELD_CUSTOM_4 = TicketFieldCustomField.createFourth();
    public static final TicketFieldCustomField FIELD_CUSTOM_5 = TicketFieldCustomField.createFifth();
    public static final TicketFieldCustomField FIELD_CUSTOM_6 = TicketFieldCustomField.createSixth();
    public static final TicketFieldCustomField FIELD_CUSTOM_7 = TicketFieldCustomField.createSeventh();
    public static final TicketFieldLinks FIELD_LINKS = new TicketFieldLinks();
    public static final TicketFieldAdditionalAccess FIELD_ADDITIONAL_ACCESS = new TicketFieldAdditionalAccess();
    // endregion

    // region Keys
    public static final String KEY_TICKETDETAILS = "ticketdetails";
    public static final String KEY_READETAILS = "reastepdetails";
    // endregion

    // region Ticket IDs
    private static final ConfigValue<TicketIdDefList> TICKET_ID_DEF_LIST = new ConfigValue<>(HDConfigKeys.TICKET_ID_DEF_LIST );
    /**
     * Prefix, suffix and server uid are read by getTicketIDForEmailSubject and joined as they are
     * around the id name and the encoded number.
     */
    private static final ConfigValue<String> TICKET_ID_PREFIX = new ConfigValue<>(HDConfigKeys.TICKET_ID_PREFIX );
    private static final ConfigValue<String> TICKET_ID_SUFFIX = new ConfigValue<>(HDConfigKeys.TICKET_ID_SUFFIX );
    private static final ConfigValue<String> TICKET_ID_UID = new ConfigValue<>(HDConfigKeys.TICKET_ID_SERVER_UID );
    /**
     * Ordered list of definition keys configured for end users. getFieldsVisibleForEnduser
     * resolves each key and keeps this order for the first part of its result.
     */
    private static final ConfigValue<List<String>> CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS = new ConfigValue<>(HDConfigKeys.CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS);
    // endregion

    /**
     * Returns all attributes that are used for a new registration ticket.
     *
     * @return all attributes
     */
    @Nonnull
    public static List<TicketAttribute<?>> getAttributesForRegistration()
    {
        // Returns exactly the own-column attribute list, which is built new on each call, so a
        // caller may change it without affecting later calls.
        List<TicketAttribute<?>> attributes = getAttributesWithValuesInOwnColumn();

        return attributes;
    }

    /**
     * All attribute values that should be saved in an own data table column for a ticket (Each ticket attribute has its own column).
     *
     * @return List of all attributes that should be stored in its own column.
     */
    public static List<TicketAttribute<?>> getAttributesWithValuesInOwnColumn()
    {
        // A fresh list on each call. getAttributesForRegistration hands it out directly, so
        // caching it here would let one caller's changes reach every other caller.
        List<TicketAttribute<?>> attributes = new ArrayList<>();
        attributes.add( ATTRIBUTE_STATUS_ID );
        attributes.add( ATTRIBUTE_INITIAL_REA_STEP_ID );
        attributes.add( ATTRIBUTE_DISPATCHING_REA_STEP_ID );
        attributes.add( ATTRIBUTE_INQUIRY_DATE );
        attributes.add( ATTRIBUTE_LAST_EDITOR_GUID );
        attributes.add( ATTRIBUTE_LAST_CHANGED );
        attributes.add( ATTRIBUTE_EMAIL_EINGANG );
        attributes.add( ATTRIBUTE_SUM_TIME );
        attributes.add( ATTRIBUTE_BUNDLE_ID );
        attributes.add( ATTRIBUTE_WORKFLOW_ID );
        attributes.add( ATTRIBUTE_WORKFLOW_START_DATE );
        attributes.add( ATTRIBUTE_ATTACHMENTS );
        attributes.add( ATTRIBUTE_LAST_CHANGED_BY_GUID );
        attributes.add( ATTRIBUTE_AUTOESCALATED );
        attributes.add( ATTRIBUTE_CLOSE_DATE );
        attributes.add( ATTRIBUTE_ESCALATION_LIGHT );
        attributes.add( ATTRIBUTE_ESCALATION_TIME );
        attributes.add( ATTRIBUTE_ITIL_COUNT );
        attributes.add( ATTRIBUTE_WIEDERVORLAGEDATE );
        attributes.add( ATTRIBUTE_TERMINVEREINBARUNG );
        return attributes;
    }

    /**
     * Returns all Fields that are used for a new registration ticket.
     * <p>
     * This might be a subset of all registered fields.
     *
     * @return all fields
     */
    @Nonnull
    public static List<TicketField<?>> getFieldsForRegistration()
    {
        // The own-column list is built new, so adding FIELD_ADDITIONAL_ACCESS changes only this
        // result. That field is registered for new tickets but gets no own column.
        List<TicketField<?>> fields = getFieldsWithValuesInOwnColumns();
        fields.add( FIELD_ADDITIONAL_ACCESS );
        return fields;
    }

    /**
     * All field values that should be saved in an own data table column for a ticket.
     *
     * @return List of all fields
     */
    @Nonnull
    public static List<TicketField<?>> getFieldsWithValuesInOwnColumns()
    {
        // Nineteen fields in all: ten fixed fields, the seven custom fields, then annotation and
        // links.
        List<TicketField<?>> fields = new ArrayList<>();
        fields.add( FIELD_DEADLINE );
        fields.add( FIELD_RESOURCE_GUID );
        fields.add( FIELD_TARGET_TIME );
        fields.add( FIELD_ITIL_ID );
        fields.add( FIELD_CLASSIFICATION_ID );
        fields.add( FIELD_PRIORITY_ID );
        fields.add( FIELD_SUBJECT );
        fields.add( FIELD_IDENTIFIER );
        fields.add( FIELD_CATEGORY_ID );
        fields.add( FIELD_OWNER_GUID );
        fields.add( FIELD_CUSTOM_1 );
        fields.add( FIELD_CUSTOM_2 );
        fields.add( FIELD_CUSTOM_3 );
        fields.add( FIELD_CUSTOM_4 );
        fields.add( FIELD_CUSTOM_5 );
        fields.add( FIELD_CUSTOM_6 );
        fields.add( FIELD_CUSTOM_7 );
        fields.add( FIELD_ANNOTATION );
        fields.add( FIELD_LINKS );
        return fields;
    }

    /**
     * Builds the definitions for ticket fields, each with a sort index that starts at 0 and steps
     * by 10. The owner gets 0, the ticket id 50, the subject 70 and the seventh custom field 200.
     * The list keeps the order of the additions, not of the indexes, as the fixed-index reference
     * entry further down shows.
     */
    @Nonnull
    public static List<TicketFieldDefinition> getFieldDefinitionsForRegistration()
    {
        List<TicketFieldDefinition> fieldDefinitions = new ArrayList<>();
        int sortIndex = 0;

        fieldDefinitions.add( new TicketFieldDefinitionOwnerId( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionInquiryDate( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionLastChanged( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionLastChangedById( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionLastEditorId( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionTicketId( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionStatusId( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionSubject( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionPriorityId( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionCategoryId( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionResourceId( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionClassificationId( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionItilId( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionItilLinkCount( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionCustom1( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionCustom2( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionCustom3( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionCustom4( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionCustom5( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionCustom6( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionCustom7( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionIdentifier( sortIndex ) );

        // Identifier has 210. The same step continues for sum time, target time, deadline,
        // resubmission and appointment, which get 220 to 260, then the two images, escalation and
        // additional access, which get 270 to 300.
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionSumTime( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionTargetTime( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionDeadline( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionResubmission( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionAppointment( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionWorkflowImage( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionBundleImage( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionEscalation( sortIndex ) );
        sortIndex += 10;
        fieldDefinitions.add( new TicketFieldDefinitionAdditionalAccess( sortIndex ) );

        // The fixed index 125 falls between ItilId (120) and ItilLinkCount (130), although the
        // entry sits after AdditionalAccess in the list. sortIndex is not touched, so it is still
        // 300 when the owner fields below are numbered.
        fieldDefinitions.add( new TicketFieldDefinitionTicketIdReference( 125 ) );

        // Each call increases sortIndex inside the argument, giving last name 310, first name 320,
        // email 330 and telephone 340.
        fieldDefinitions.add( new AbstractTicketFieldDefinitionForTicketOwner<>( (UserFieldDefinition) UsersAndGroups.FIELD_DEF_LASTNAME, sortIndex += 10 ) );
        fieldDefinitions.add( new AbstractTicketFieldDefinitionForTicketOwner<>( (UserFieldDefinition) UsersAndGroups.FIELD_DEF_FIRSTNAME, sortIndex += 10 ) );
        fieldDefinitions.add( new TicketFieldDefinitionTicketOwnerEmail( (UserFieldDefinition) UsersAndGroups.FIELD_DEF_EMAIL, sortIndex += 10 ) );
        fieldDefinitions.add( new AbstractTicketFieldDefinitionForTicketOwner<>( (UserFieldDefinition) UsersAndGroups.FIELD_DEF_TELEPHONE, sortIndex += 10 ) );

        return fieldDefinitions;
    }

    /**
     * Returns the given ID Number as String used to as common part in mails.
     * Has to be unique in scope of on server. Should be find in the mails
     * if added to it: quotes, replies, forwards, reports.... all
     * and should be no where else.
     */
    public static String getTicketIDForEmailSubject( int ticketID ) {
        // The first configured ticket id definition becomes the name shown in subjects. With an
        // empty list the fixed text TicketID is used instead.
        TicketIdDefList idList = TICKET_ID_DEF_LIST.get();
        String ticketIdDef = idList.size() == 0? "TicketID" : idList.get( 0 );
        // Normalising turns spaces, underscores and control chars into '-', so the space added
        // next is the only one between the name and the encoded number.
        String ticketIDstr = normaliseTicketIdString( ticketIdDef );
        // With prefix "[", definition "Ticket ID", server uid "X", suffix "]" and id 12, this
        // gives "[Ticket-ID 12KIX]".
        return TICKET_ID_PREFIX.get()+ticketIDstr+" "+encodeTicketId( ticketID ) + TICKET_ID_UID.get() + TICKET_ID_SUFFIX.get();
    }

    /**
     * @param ticketID The test ticket id
     * @return The encoded ticket id for usage for example in an email subject.
     */
    public static String encodeTicketId( int ticketID )
    {
        // The key starts as the decimal digits, padded by Arrays.copyOf to twice their length with
        // zero bytes; the loop then fills the second half.
        byte[] values = String.valueOf(ticketID).getBytes(StandardCharsets.UTF_8);
        byte[] key = Arrays.copyOf( values, values.length * 2 );
        for(int i=0; i<values.length; ++i){
            if( i == 0 ){
                // The first key byte is the first digit plus 26. Each later one is the previous
                // digit minus the current one plus 74, so changing any digit changes its key byte.
                // For 12, '1' (49) gives 75 ('K'), then 49 - 50 + 74 = 73 ('I'), giving "12KI".
                key[values.length] = (byte)(values[i] + 26);
            } else {
                key[values.length + i] = (byte)(values[i-1] - values[i] + 74 );
            }
        }
        // Digits 48 to 57 keep every key byte between 'A' and 'S', so the default-charset String
        // holds only ASCII digits and uppercase letters.
        return new String( key );
    }

    /**
     * Decodes a ticket id as created by {@link #encodeTicketId(int)}. The string has to start with the digits of the
     * ticket id, followed by a key part of the same length that has to match the digits.
     * <p>
     * If no checksum is required, a string without a matching key part is parsed as a plain number.
     *
     * @param ticketIdString The string that might contain the ticket id
     * @param requiresChecksum whether a matching key part is required
     * @return The ticket id, or -1 if the string has a wrong format or the check failed.
     */
    public static int decodeTicketID( @Nullable String ticketIdString, boolean requiresChecksum )
    {
        // Fallback for strings that are not a valid encoded id. It gives -1 when a checksum is
        // required; otherwise it parses with the client locale, which accepts grouping separators.
        Function<String,Integer> simpleNumberReturn = s -> -1;
        if( !requiresChecksum )
            simpleNumberReturn = s -> parseIntWithThousandsDelimiter( s );
        // Null or empty input gives -1 whatever requiresChecksum is.
        if( ticketIdString == null )
            return -1;

        int length = ticketIdString.length();
        if( length < 1 )
            return -1;

        // Only 1 to 9 may start an id, so "0", "012" or "-5" give -1 even without a checksum,
        // before any fallback parse.
        char firstChar = ticketIdString.charAt(0);
        if( firstChar < '1' || firstChar > '9' )
            return -1;

        // startkey ends as the index of the first non-digit, or as the length when every char is a
        // digit. It marks where the key part would begin.
        int startkey = length;
        for( int i=0; i<length; ++i ) {
            char ch = ticketIdString.charAt( i );
            if( ch <'0' || ch> '9' ) {
                startkey = i;
                break;
            }
        }
        if( startkey == length ) {
            // A digits-only string has no key part, so it is only accepted when no checksum is
            // required. More digits than an int can hold give -1.
            if( requiresChecksum )
                return -1;
            try {
                return Integer.parseInt( ticketIdString );
            } catch( NumberFormatException e ) {
                return -1;
            }
        } else if( startkey * 2 != length ) {
            // Digits and key must be equally long. For example, "1,234" has startkey 1 and length
            // 5, so it goes straight to the fallback, which in an English thread locale yields
            // 1234.
            return simpleNumberReturn.apply( ticketIdString );
        } else {
            // Recomputes each key char that encodeTicketId wrote and compares it. After the first
            // step, firstChar holds the digit before the current one.
            for( int i=0; i<startkey; ++i ) {
                char previousChar = ticketIdString.charAt( i );
                // Upper-casing lets a key written in lower case, such as "12ki", still match.
                char keyChar = Character.toUpperCase(ticketIdString.charAt(i + startkey));
                if( i == 0 ) {
                    // First key char: for "12KI", '1' (49) + 26 = 75, which is 'K', so the check
                    // passes.
                    if( firstChar + 26 != keyChar ) {
                        return simpleNumberReturn.apply( ticketIdString );
                    }
                } else {
                    // Later key chars use the previous and current digit, here 49 - '2' (50) + 74
                    // = 73 'I'. A mismatch such as "12KJ" goes to the fallback, which gives -1
                    // with a checksum and also without one, since the locale parse stops at 'K'.
                    if( firstChar - previousChar + 74 != keyChar ) {
                        return simpleNumberReturn.apply( ticketIdString );
                    }
                    // Moves forward so the next step compares against this digit.
                    firstChar = previousChar;
                }
            }
        }
        // Reached only after a full key match or a successful digits-only check is skipped. Only
        // the digit part is parsed, and an overflowing digit part throws NumberFormatException
        // here, since it is not caught.
        return Integer.parseInt( ticketIdString.substring( 0, startkey ) );
    }

    /**
     * Parses with the client's thread locale and accepts the result only when the whole string was
     * consumed. "1.5" stops at the '.', so the position check fails and -1 is returned. val is
     * used only after that check, which also rejects a parse that read nothing.
     */
    private static int parseIntWithThousandsDelimiter( String str )
    {
        ParsePosition pos = new ParsePosition(0);
        Number val = NumberFormat.getIntegerInstance( ClientLocale.getThreadLocale()).parse( str, pos );
        if (pos.getIndex() == str.length()) {
            return val.intValue();
        } else {
            return -1;
        }
    }

    /**
     * Replaces all chars of the given string that are unwanted inside the TicketIdDef for the TicketID
     * (non-breaking spaces, underscores and control or space chars) with '-'.
     *
     * @param string input string
     * @return The cleaned string
     */
    public static String normaliseTicketIdString( String string ) {
        // Each input char maps to exactly one output char, so the length is kept. For example,
        // "Ticket ID_1" becomes "Ticket-ID-1".
        StringBuffer newString = new StringBuffer();
        for( int x=0; x< string.length(); x++ )
            if( string.charAt( x )!='\u00a0' && string.charAt( x )!='_' && string.charAt( x )>' ' ) newString.append( string.charAt( x ) );
            else newString.append( '-' );
        return newString.toString();
    }

    /**
     * Get a list of all ticket field definitions for this server that are visible for the enduser.
     *
     * @return List of all enduser visible ticket fields.
     */
    public static List<TicketFieldDefinition> getFieldsVisibleForEnduser()
    {
        List<String> fromJson = CLIENT_ENDUSER_VISIBLE_TICKET_FIELDS.get();
        // All definitions registered now, used only to add those marked SHOW_ALWAYS.
        List<TicketFieldDefinition> allTicketDefs = DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class );
        // start with the definitions from json and reject all with ENDUSER_VISIBILITY.HIDE_ALWAYS
        List<TicketFieldDefinition> fields = fromJson.stream().map(key -> {
                    // Keys with no registered definition map to null and are filtered out below.
                    final TicketFieldDefinition def = getFieldDefinitionByKey(key);
                    if (def == null) {
                        return null;
                    }
                    // A missing visibility counts as DEFAULT, so only HIDE_ALWAYS removes a
                    // configured field.
                    TicketFieldDefinition.ENDUSER_VISIBILITY visibility = def.getEnduserVisibility();
                    if (visibility == null) {
                        visibility = TicketFieldDefinition.ENDUSER_VISIBILITY.DEFAULT;
                    }
                    if( visibility == TicketFieldDefinition.ENDUSER_VISIBILITY.HIDE_ALWAYS  ) {
                        return null;
                    }
                    return def;
                } )
                .filter( Objects::nonNull)
                .collect( Collectors.toList());
        //add all definitions that are ENDUSER_VISIBILITY.SHOW_ALWAYS
        allTicketDefs.forEach( def -> {
           // Appended after the configured ones, skipping definitions already present by equals. A
           // definition with null visibility is never added here, and duplicate configured keys
           // are not removed.
           if( def.getEnduserVisibility() ==  TicketFieldDefinition.ENDUSER_VISIBILITY.SHOW_ALWAYS && !fields.contains( def ) )
               fields.add( def );
        });
        return fields;
    }

    /**
     * Get the id list of all ticket fields that are visible for the EndUser.
     *
     * @return list of field ids.
     * @see #getFieldsVisibleForEnduser()
     */
    public static List<String> getFieldIdsVisibleForEnduser()
    {
        // The keys come in the same order in which getFieldsVisibleForEnduser returns the
        // definitions.
        return getFieldsVisibleForEnduser().stream().map(TicketFieldDefinition::getKey).collect( Collectors.toList());
    }

    /**
     * Returns the Locale of the server as set in the configuration
     */
    public static Locale serverLocale()
    {
        // Only a language is set, so the Locale has no country. Without the setting, the JVM
        // default language is used.
        return new Locale( ConfigurationManager.getInstance().getCurrent().get( "vm.user.language", Locale.getDefault().getLanguage() ) );
    }

    /**
     * Returns the first registered ticket field whose key equals the given key, or null. The cast
     * is unchecked, so the caller's T is not compared with the field's value type.
     */
    @SuppressWarnings( "unchecked" )
    public static <T> TicketField<T> getFieldByKey( String key )
    {
        for( TicketField<?> f : DynamicExtensionManager.getInstance().get( TicketField.class ) )
        {
            if( f.getKey().equals( key ) )
            {
                return (TicketField<T>) f;
            }
        }
        return null;
    }

    /**
     * Same lookup for attributes, but over the extensions of ServerPluginManager rather than
     * DynamicExtensionManager. Returns null when no key matches.
     */
    @SuppressWarnings( "unchecked" )
    public static <T> TicketAttribute<T> getAttributeByKey( String key )
    {
        for( TicketAttribute<?> f : ServerPluginManager.getInstance().get( TicketAttribute.class ) )
        {
            if( f.getKey().equals( key ) )
            {
                return (TicketAttribute<T>) f;
            }
        }
        return null;
    }

    /**
     * Searches only registered definitions, so one built by getFieldDefinitionsForRegistration is
     * found only after it has been registered. The first key match wins, and null means none
     * matched.
     */
    public static TicketFieldDefinition getFieldDefinitionByKey( String key )
    {
        for( TicketFieldDefinition f : DynamicExtensionManager.getInstance().get( TicketFieldDefinition.class ) )
        {
            if( f.getKey().equals( key ) )
            {
                return f;
            }
        }
        return null;
    }
}
