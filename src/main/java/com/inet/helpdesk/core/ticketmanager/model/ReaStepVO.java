package com.inet.helpdesk.core.ticketmanager.model;

import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttribute;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeActionId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeBunId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeBundleVisible;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeHasText;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeHourlyRate;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeLumpSum;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeOrgBunId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeResId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepAttributeUserId;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepField;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldActionLabel;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldDescription;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldDisplayName;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldDuplicatedContent;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailAn;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailBCC;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailCC;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldEmailIn;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldGroupReaStep;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldNoFieldChange;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldParentReaStep;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldProcessingTime;
import com.inet.helpdesk.core.ticketmanager.model.reasteps.ReaStepFieldTaskId;
import com.inet.id.GUID;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

/**
 * Value object (VO) which represents a Rea Step entry.
 */
@SuppressWarnings("javadoc")
public class ReaStepVO
{

    public final static ReaStepAttributeActionId ATTRIBUTE_ACTION_ID = new ReaStepAttributeActionId();

    public final static ReaStepAttributeBunId ATTRIBUTE_BUN_ID = new ReaStepAttributeBunId();

    public final static ReaStepAttributeHourlyRate ATTRIBUTE_HOURLY_RATE = new ReaStepAttributeHourlyRate();

    public final static ReaStepAttributeLumpSum ATTRIBUTE_LUMP_SUM = new ReaStepAttributeLumpSum();

    public final static ReaStepAttributeOrgBunId ATTRIBUTE_ORG_BUN_ID = new ReaStepAttributeOrgBunId();

    public final static ReaStepAttributeResId ATTRIBUTE_RES_ID = new ReaStepAttributeResId();

    public final static ReaStepAttributeUserId ATTRIBUTE_USER_ID = new ReaStepAttributeUserId();

    public final static ReaStepAttributeBundleVisible ATTRIBUTE_BUNDLE_VISIBLE = new ReaStepAttributeBundleVisible();

    public final static ReaStepAttributeHasText ATTRIBUTE_HAS_TEXT = new ReaStepAttributeHasText();

    public final static ReaStepFieldDescription FIELD_DESC = new ReaStepFieldDescription();

    public final static ReaStepFieldEmailAn FIELD_EMAIL_AN = new ReaStepFieldEmailAn();

    public final static ReaStepFieldEmailBCC FIELD_EMAIL_BCC = new ReaStepFieldEmailBCC();

    public final static ReaStepFieldEmailCC FIELD_EMAIL_CC = new ReaStepFieldEmailCC();

    public final static ReaStepFieldEmailIn FIELD_EMAIL_IN = new ReaStepFieldEmailIn();
    
    /**
     * The trailing braces make this an anonymous subclass of ReaStepFieldNoFieldChange rather than
     * a plain instance. It is registered in getFieldsForRegistration like the named field classes.
     */
    public final static ReaStepField<String> FIELD_EMAIL_MESSAGE_ID = new ReaStepFieldNoFieldChange<String>("reastepmessageid", null) {};
    
    public final static ReaStepField<String> FIELD_EMAIL_REFERENCE = new ReaStepFieldNoFieldChange<String>("reastepmailreference", null) {}; 

    public final static ReaStepFieldProcessingTime FIELD_PROCESSING_TIME = new ReaStepFieldProcessingTime();
    
    public final static ReaStepFieldParentReaStep FIELD_PARENT_REASTEP = new ReaStepFieldParentReaStep();
    
    public final static ReaStepFieldGroupReaStep FIELD_GROUP_REASTEP = new ReaStepFieldGroupReaStep();
    
    public final static ReaStepFieldTaskId FIELD_TASKPLANNER_TASKID = new ReaStepFieldTaskId();
    
    public final static ReaStepFieldDisplayName FIELD_USER_DISPLAY_NAME = new ReaStepFieldDisplayName();
    
    public final static ReaStepFieldDuplicatedContent FIELD_DUPLICATED_CONTENT = new ReaStepFieldDuplicatedContent();

    public final static ReaStepFieldActionLabel FIELD_ACTION_LABEL = new ReaStepFieldActionLabel();

    private final int id;

    private final MutableReaStepData reaStepData;

    private final MutableReaStepAttributes attributes;

    /**
     * Fetch all defined attributes for bound fields.
     *
     * @return the list
     */
    @Nonnull
	public static List<ReaStepAttribute<?>> getAttributesForRegistration()
    {
		// A new list is built on every call, so callers may add to or reorder it without affecting
		// other callers.
		List<ReaStepAttribute<?>> attributes = new ArrayList<>();
		attributes.add(ATTRIBUTE_ACTION_ID);
		attributes.add(ATTRIBUTE_BUN_ID);
		attributes.add(ATTRIBUTE_HOURLY_RATE);
		attributes.add(ATTRIBUTE_LUMP_SUM);
		attributes.add(ATTRIBUTE_ORG_BUN_ID);
		attributes.add(ATTRIBUTE_RES_ID);
		attributes.add(ATTRIBUTE_USER_ID);
		attributes.add(ATTRIBUTE_BUNDLE_VISIBLE);
		attributes.add(ATTRIBUTE_HAS_TEXT);

        return attributes;
    }

    /**
     * Fetch all defined fields for bound attributes.
     *
     * @return the list
     */
	@Nonnull
	public static List<ReaStepField<?>> getFieldsForRegistration()
    {
		// A new list is built on every call, so callers may add to or reorder it without affecting
		// other callers.
		List<ReaStepField<?>> fields = new ArrayList<>();
		fields.add(FIELD_DESC);
		fields.add(FIELD_EMAIL_AN);
		fields.add(FIELD_EMAIL_BCC);
		fields.add(FIELD_EMAIL_CC);
		fields.add(FIELD_EMAIL_IN);
		fields.add(FIELD_PROCESSING_TIME);
		fields.add(FIELD_USER_DISPLAY_NAME);
		fields.add(FIELD_PARENT_REASTEP);
		fields.add(FIELD_GROUP_REASTEP);
		fields.add(FIELD_TASKPLANNER_TASKID);
		fields.add(FIELD_DUPLICATED_CONTENT);
		fields.add(FIELD_ACTION_LABEL);
		fields.add(FIELD_EMAIL_MESSAGE_ID);
		fields.add(FIELD_EMAIL_REFERENCE);
        return fields;
    }

    /**
     * Constructor.
     *
     * @param reaStepID The id of the reastep in the database.
     * @param attributes the attributes
     * @param reaStepData the fields and content
     */
    protected ReaStepVO(int reaStepID, @Nonnull MutableReaStepAttributes attributes, @Nonnull MutableReaStepData reaStepData)
    {
        // The id is the only state taken as given. Attributes and data are copied, so later
        // changes to the caller's mutable objects never reach this VO.
        this.id = reaStepID;
        this.attributes = attributes.copy();
        this.reaStepData = reaStepData.copy();
    }

    /**
     * create a new reastep object
     *
     * @param reaStepID the id
     * @param attributes the attributes
     * @param reaStepData the fields and content
     * @return the new reastep object
     */
    public static ReaStepVO create(int reaStepID, @Nonnull MutableReaStepAttributes attributes, @Nonnull MutableReaStepData reaStepData)
    {
        return new ReaStepVO(reaStepID, attributes, reaStepData);
    }

    /**
     * Fetch an attribute
     *
     * @param attribute to fetch
     * @return the value of the attribute, <code>null</code> if not available or not loaded
     */
    public <VALUE> VALUE getAttribute(ReaStepAttribute<VALUE> attribute)
    {
        // A missing or unloaded attribute passes through as null. Any other value goes through
        // copyValue so the caller never holds the stored instance.
        VALUE value = attributes.get(attribute);
        return value == null ? null : attribute.copyValue(value);
    }

    /**
     * Fetch all loaded attributes.
     *
     * @return the set
     */
    public Set<ReaStepAttribute<Object>> getIncludedAttributes()
    {
        return attributes.getIncludedAttributes();
    }

    /**
     * Fetch a value
     *
     * @param <VALUE> the value type
     * @param field the field
     * @return the value or <code>null</code> if not available or not loaded
     */
    public <VALUE> VALUE getValue(ReaStepField<VALUE> field)
    {
        // This is the same null pass-through and copy rule as getAttribute, applied to field
        // values.
        VALUE value = reaStepData.get(field);
        return value == null ? null : field.copyValue(value);
    }

    /**
     * Fetch all loaded fields.
     *
     * @return the set
     */
    public Set<ReaStepField<Object>> getIncludedFields()
    {
        return reaStepData.getIncludedFields();
    }

    /**
     * Get the id of this rea step.
     *
     * @return The id
     */
    public int getID()
    {
        return this.id;
    }

    /**
     * @return e.g. current State like assigning resource or support unproceeded etc.
     * @see Status
     */
    public int getOrgBunID()
    {
        // Unboxing throws a NullPointerException when the attribute is not loaded. The same holds
        // for getBunID, getActionID, getHourlyRate, getLumpSum, hasText and isBundleVisible.
        return getAttribute(ATTRIBUTE_ORG_BUN_ID).intValue();
    }

    /**
     * @return int
     */
    public int getBunID()
    {
        return getAttribute(ATTRIBUTE_BUN_ID).intValue();
    }

    /**
     * @return the start time
     */
    public long getStartDate()
    {
        // Throws a NullPointerException when the processing time field is not loaded. getEndDate
        // behaves the same way.
        return getValue(FIELD_PROCESSING_TIME).getStart();
    }

    /**
     * @return the end time
     */
    public long getEndDate()
    {
        return getValue(FIELD_PROCESSING_TIME).getEnd();
    }

    /**
     * Returns this rea steps user id.
     *
     * @return a valid user-id from user management.
     */
    @Nullable
    public GUID getUserID()
    {
        return getAttribute(ATTRIBUTE_USER_ID);
    }

    /**
     * Returns this rea step's action id.
     *
     * @return The action id.
     */
    public int getActionID()
    {
        return getAttribute(ATTRIBUTE_ACTION_ID).intValue();
    }

    /**
     * Retrieve the according reasteps description.
     *
     * @return The description.
     */
    @Nonnull
    public String getDescription()
    {
        return getValue(FIELD_DESC);
    }

    /**
     * @return double
     */
    public double getHourlyRate()
    {
        return getAttribute(ATTRIBUTE_HOURLY_RATE).doubleValue();
    }

    /**
     * @return double
     */
    public double getLumpSum()
    {
        return getAttribute(ATTRIBUTE_LUMP_SUM).doubleValue();
    }

    /**
     * Return BCC email adress for this rea step.
     *
     * @return BCC email adress
     */
    @Nonnull
    public String getEmailBCCAdresses()
    {
        return getValue(FIELD_EMAIL_BCC);
    }

    /**
     * Return CC email adress for this rea step.
     *
     * @return CC email adress.
     */
    @Nonnull
    public String getEmailCCAdresses()
    {
        return getValue(FIELD_EMAIL_CC);
    }

    /**
     * Returns this reasteps receiving email adress
     *
     * @return Receiver email adress.
     */
    @Nonnull
    public String getEmailReceiverAddresses()
    {
        return getValue(FIELD_EMAIL_AN);
    }

    /**
     * Returns this reasteps sender email adress
     *
     * @return Sender email adress.
     */
    @Nonnull
    public String getEmailSenderAddress()
    {
        return getValue(FIELD_EMAIL_IN);
    }

    /**
     * Get a sub resource id for this reasteps if it has one.
     *
     * @return Int with sub resource id. 0 if none is available.
     */
    public int getResID()
    {
        // This is the only numeric getter here that tolerates an unloaded attribute: null becomes
        // 0 instead of an exception.
        Integer resID = getAttribute(ATTRIBUTE_RES_ID);
        return resID == null ? 0 : resID.intValue();
    }

    /**
     * A reastep might have a description or not. If so and the reastep records
     * are set to expanded it will be shown directly in the rea step view of the
     * ticket info area.
     *
     * @return <code>true</code> if this rea step has a description and should
     *         therefore be set to expanded in the rea step tree
     */
    public boolean hasText()
    {
        return getAttribute(ATTRIBUTE_HAS_TEXT).booleanValue();
    }

    /**
     * @return the label of the action
     */
    public String getActionLabel()
    {
        return getValue(FIELD_ACTION_LABEL);
    }

    /**
     * @return the displayname
     */
    public String getDisplayName()
    {
        return getValue(FIELD_USER_DISPLAY_NAME);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int hashCode()
    {
        // Hashing by id alone is consistent with equals, because equal objects always share the
        // id. Objects with the same id but different content only collide in hash.
        return id;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean equals(Object obj)
    {
        if (this == obj)
        {
            return true;
        }
        if (obj == null)
        {
            return false;
        }
        // Uses getClass rather than instanceof, so a subclass instance never equals a plain
        // ReaStepVO with the same content.
        if (getClass() != obj.getClass())
        {
            return false;
        }
        ReaStepVO other = (ReaStepVO)obj;
        // The id is compared first as the cheapest check. Attributes and data must also match, so
        // two loads of one rea step with different included fields are not equal.
        if (id != other.id)
        {
            return false;
        }
        if (attributes == null)
        {
            if (other.attributes != null)
            {
                return false;
            }
        }
        else if (!attributes.equals(other.attributes))
        {
            return false;
        }
        if (reaStepData == null)
        {
            if (other.reaStepData != null)
            {
                return false;
            }
        }
        else if (!reaStepData.equals(other.reaStepData))
        {
            return false;
        }
        return true;
    }

    /**
     * @return if the reaStep is visible in the bundle overview.
     */
    public boolean isBundleVisible()
    {
        return getAttribute(ATTRIBUTE_BUNDLE_VISIBLE).booleanValue();
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public String toString()
    {
        // Calls the unboxing getters, so toString itself throws a NullPointerException if the
        // action or bun id attribute is not loaded.
        return String.format("ReaStep %d, Action=%d, user=%s,bunId=%d", getID(), getActionID(), getUserID(), getBunID());
    }

    /**
     * Generate a copy of the attached fields and contents. You can use this to
     * create a new VO with different content from same source.
     *
     * @return a new MutableReaStepData object.
     */
    public MutableReaStepData getReaStepDataCopy()
    {
        // Each call returns a fresh copy. Changing it leaves this VO untouched and can seed a new
        // VO through create.
        return this.reaStepData.copy();
    }
}
