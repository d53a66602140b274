/*
 * Defines the classification ticket field: an icon column, icon values for classifications that
 * have an image, and an edit definition with a select box. Non-supporters may edit only when a
 * mandatory field setting for classification exists and is not HIDDEN; supporters may edit only
 * when the action check passes for every ticket. Options are all classifications from
 * ClassificationManager, sorted and searched by display name, and returned in pages of at most
 * chunkSize entries starting at currentSize. Submitted options are parsed from JSON, and the
 * current value is sent back as JSON in the same select option form.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.core.ticketmanager.TicketManager;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionManager;
import com.inet.helpdesk.core.ticketmanager.fields.action.ActionVO;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationManager;
import com.inet.helpdesk.core.ticketmanager.fields.classification.ClassificationVO;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldClassificationId;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.net.URL;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Definition of the ticket field classification
 */
public class TicketFieldDefinitionClassificationId extends AbstractTicketFieldDefinitionWithGenericFieldsManager
{

    /**
     * @param prio the prio
     */
    public TicketFieldDefinitionClassificationId( int prio )
    {
        super( Tickets.FIELD_CLASSIFICATION_ID, ClassificationManager.getInstance(), prio );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getValueAsStringForIcon( TicketVO ticket )
    {
        // Returns the classification id as a string only when the ticket has one,
        // ClassificationManager still knows it, and it has a non-empty image name; otherwise it
        // returns null and no icon is shown. The stored value must be an Integer for the cast to
        // succeed.
        Object value = ticket.getFieldOrAttributeValue( Tickets.FIELD_CLASSIFICATION_ID );
        if( value == null )
        {
            return null;
        }
        ClassificationVO classificationVO = ClassificationManager.getInstance().get( (Integer)value );
        if( classificationVO == null )
        {
            return null;
        }
        String imageName = classificationVO.getImageName();
        if( StringFunctions.isEmpty( imageName ) )
        {
            return null;
        }
        return String.valueOf( value );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public URL getColumnIcon( Integer iconSize )
    {
        // Up to 16 pixels gives the base image, 17 to 32 the @2x image, and anything larger the
        // @3x image.
        if( iconSize <= 16 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_classification_16.png" );
        }
        else if( iconSize <= 32 )
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_classification_16@2x.png" );
        }
        else
        {
            return getClass().getResource( "/com/inet/helpdesk/images/ticketfield/column_classification_16@3x.png" );
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public FieldEditDefinition getEditDefinition()
    {
        return new SelectEditDefinition()
        {

            @Override
            public boolean isAvailable( List<TicketVO> tickets )
            {
                UserAccount currentUser = UserManager.getInstance().getCurrentUserAccount();
                // Non-supporters are judged only by the mandatory field settings, and supporters
                // only by the action check on each ticket.
                if( !HDUsersAndGroups.isSupporter( currentUser ) )
                {
                    // users can't change classification if the field is hidden
                    MandatoryFieldsManager mandatoryFieldsManager = ServerPluginManager.getInstance()
                            .getSingleInstance( MandatoryFieldsManager.class );
                    List<MandatoryFieldVO> mandatorySettings = mandatoryFieldsManager.getMandatoryFieldSettings();
                    MandatoryFieldVO<?> mandatorySetting = mandatorySettings.stream()
                            .filter( a -> a.getTicketField().equals( Tickets.FIELD_CLASSIFICATION_ID ) )
                            .findFirst()
                            .orElse( null );
                    // A missing setting for the classification field counts as unavailable, the
                    // same as a user setting of HIDDEN.
                    if( mandatorySetting != null && mandatorySetting.getUserMandatorySetting() != MandatoryFieldVO.MandatoryType.HIDDEN )
                    {
                        return true;
                    }
                    return false;
                }
                else
                {
                    // A null ticket list skips the check and an empty list passes it, so both
                    // leave the field available. A single ticket whose action check returns
                    // non-null makes the field unavailable for the whole selection.
                    if( tickets != null )
                    {
                        ActionVO action = ActionManager.getInstance().get( -28 );
                        for( TicketVO ticket : tickets )
                        {
                            if( TicketManager.getTicketActionChecker().checkAction( action, ticket,
                                    TicketManager.getTicketPermissionChecker().getTicketPermissionInfo( ticket ) )
                                    != null )
                            {
                                // in case of one ticket the user has no rights the edit definition is not visible
                                return false;
                            }
                        }
                    }
                    return true;
                }
            }

            @Override
            public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
            {
                String stringvalue = values.get( getFieldKey() );
                // The field is only written when a number is parsed, so a missing entry, or an
                // option with an empty value, leaves the current classification unchanged.
                if( !StringFunctions.isEmpty( stringvalue ) )
                {
                    SelectOption<String> selectOption = new Json().fromJson( stringvalue, SelectOption.class );
                    String value = selectOption.getValue();
                    if( !StringFunctions.isEmpty( value ) )
                    {
                        // A value that is not a decimal integer makes Integer.valueOf throw
                        // NumberFormatException.
                        Integer id = Integer.valueOf( value );
                        if( id != null )
                        {
                            ticketData.put( Tickets.FIELD_CLASSIFICATION_ID, id );
                        }
                    }
                }
            }

            @Override
            public void updateCurrentValue( TicketVO ticketVO, GUID ownerId, Map<String, String> values )
            {
                // With no ticket, the select box is preselected with
                // TicketFieldClassificationId.DEFAULT_ID; an existing ticket shows its own
                // classification id.
                int classification = 0;
                if( ticketVO != null )
                {
                    classification = ticketVO.getClassificationID();
                }
                else
                {
                    classification = TicketFieldClassificationId.DEFAULT_ID;
                }
                // If ClassificationManager finds no classification for the id, the client gets an
                // option with a null value and an empty label.
                SelectOption<String> option = new SelectOption<>( null, "" );
                ClassificationVO classificationVO = ClassificationManager.getInstance().get( classification );
                if( classificationVO != null )
                {
                    option = new SelectOption<>( String.valueOf( classification ), classificationVO.getDisplayValue(),
                            String.valueOf( classificationVO.getId() ) );
                }
                values.put( getFieldKey(), new Json().toJson( option ) );
            }

            @Override
            public String getFieldKey()
            {
                return TicketFieldDefinitionClassificationId.this.getKey();
            }

            @Override
            public String getDisplayName()
            {
                return TicketFieldDefinitionClassificationId.this.getDisplayName();
            }

            @Override
            public SelectOptionResult<String> getSelectOptions( List<TicketVO> tickets, String searchTerm,
                    int chunkSize, int currentSize )
            {
                ArrayList<SelectOption<String>> returnList = new ArrayList<>();
                Comparator<ClassificationVO> comparator = new Comparator<ClassificationVO>()
                {
                    @Override
                    public int compare( ClassificationVO c1, ClassificationVO c2 )
                    {
                        // Null display values compare as empty strings, so such classifications
                        // sort before all named ones.
                        String d1 = c1.getDisplayValue() != null ? c1.getDisplayValue() : "";
                        String d2 = c2.getDisplayValue() != null ? c2.getDisplayValue() : "";
                        return d1.compareToIgnoreCase( d2 );
                    }
                };
                // A null search term becomes empty, and the empty string is contained in every
                // name, so every classification matches.
                searchTerm = searchTerm != null ? searchTerm : "";
                List<ClassificationVO> allCalssifications = ClassificationManager.getInstance().getAll( true );
                allCalssifications.sort( comparator );
                for( ClassificationVO classificationVO : allCalssifications )
                {
                    String classificationDisplayValue = classificationVO.getDisplayValue();
                    if( classificationDisplayValue == null )
                    {
                        classificationDisplayValue = "";
                    }
                    // The search matches any part of the display name, ignoring case.
                    if( classificationDisplayValue.toLowerCase().contains( searchTerm.toLowerCase() ) )
                    {
                        // The id string serves as both the value and the third argument, and no
                        // level argument is passed.
                        returnList.add( new SelectOption<>( String.valueOf( classificationVO.getId() ),
                                classificationDisplayValue, String.valueOf( classificationVO.getId() ) ) );
                    }
                }
                // no more search then we are done
                if( returnList.size() < currentSize )
                {
                    // A start position past the end of the list reports a total of 0 and an empty
                    // page, not the real count.
                    return new SelectOptionResult<>( 0, new ArrayList<>() );
                }
                else
                {
                    // Returns one page from currentSize with at most chunkSize entries, plus the
                    // full count. For example, 12 matches with currentSize 10 and chunkSize 10
                    // give entries 10 and 11 and a total of 12. The page is a subList view of
                    // returnList.
                    List<SelectOption<String>> subList = returnList.subList( currentSize,
                            Math.min( returnList.size(), currentSize + chunkSize ) );
                    return new SelectOptionResult<>( returnList.size(), subList );
                }
            }

        };
    }
}
