/*
 * Ticket-list column and editor for one custom ticket field. The display value is the stored
 * value's string form, and sorting compares the values stored under the column key, ignoring case.
 * getEditDefinition picks an editor from the current user's setting for the field: a text input, a
 * multi-select, an editable single select or a plain single select. Every editor uses the same
 * availability rule, and it exchanges values with the client in a map keyed by this column's key.
 * Multi-selects exchange the raw stored string, while single selects exchange a JSON SelectOption.
 */
package com.inet.helpdesk.core.ticketmanager.fielddefinitions;

import com.inet.annotations.InternalApi;
import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.helpdesk.config.FreifeldSetting;
import com.inet.helpdesk.config.FreifeldType;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldVO;
import com.inet.helpdesk.core.ticketmanager.fields.MandatoryFieldsManager;
import com.inet.helpdesk.core.ticketmanager.model.MutableTicketData;
import com.inet.helpdesk.core.ticketmanager.model.TicketVO;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketFieldCustomField;
import com.inet.helpdesk.core.ticketmanager.ui.model.FieldEditDefinition;
import com.inet.helpdesk.core.ticketmanager.ui.model.SelectEditDefinition;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Abstract implementation for the definition of a custom field and its usage in the ticket list.
 */
@InternalApi
public abstract class AbstractTicketFieldDefinitionForCustomFields extends AbstractTicketFieldDefinitionWithField<String>
{

  /**
   * Used to read ticket values and to look up edit settings; the same object is handed to the
   * superclass as the column's field.
   */
  private TicketFieldCustomField fieldInstance;

  /**
   * Create new Instance for a custom Ticket Field.
   *
   * @param fieldInstance of the field
   * @param prio of the ticket field
   */
  public AbstractTicketFieldDefinitionForCustomFields( TicketFieldCustomField fieldInstance, int prio )
  {
    // Marks the column as supporting text but not icons.
    super( fieldInstance, true, false, prio );
    this.fieldInstance = fieldInstance;
  }

  @Override
  public String getDisplayValue( TicketVO ticket )
  {
    // A missing value gives null rather than the text "null".
    Object value = ticket.getFieldOrAttributeValue( fieldInstance );
    if( value == null )
    {
      return null;
    }
    return value.toString();
  }

  @Override
  public Comparator<TicketVO> getComparator()
  {
    // Null values sort before all others, and case is ignored, so "apple" comes before "Banana".
    Comparator<String> c = Comparator.nullsFirst( String.CASE_INSENSITIVE_ORDER );
    // Values under the column key are cast to String before comparing.
    return ( t1, t2 ) -> c.compare( (String)t1.getForKey( getKey() ), (String)t2.getForKey( getKey() ) );
  }


  /**
   * {@inheritDoc}
   */
  @Override
  public FieldEditDefinition getEditDefinition()
  {
    // The setting is looked up for the current user on every call, so different users can get
    // different editors for the same field.
    FreifeldSetting editInformation = CustomFieldDefinitionEditInformations.getEditInformation( UserManager.getInstance().getCurrentUserAccount(), fieldInstance );
    if( editInformation == null )
    {
      // Without a setting for this user, the field is edited as free text.
      return getTextInputEditDefinition( fieldInstance );
    }
    else if( editInformation.getFreifeldType() == FreifeldType.Multi )
    {
      return getSelectEditDefinition( fieldInstance, true, false );
    }
    else if( editInformation.getFreifeldType() == FreifeldType.Editable )
    {
      return getSelectEditDefinition( fieldInstance, false, true );
    }
    else
    {
      return getSelectEditDefinition( fieldInstance, false, false );
    }
  }

  /**
   * Creates the FieldEditDefinition for a text input.
   *
   * @param field the TicketField which is displayed by this definition.
   * @return The FieldEditDefinition for a text input
   */
  @SuppressWarnings("unchecked")
  protected FieldEditDefinition getTextInputEditDefinition( TicketFieldCustomField field )
  {
    return new FieldEditDefinition()
    {
      @Override
      public boolean isAvailable( List<TicketVO> tickets )
      {
        // Without a logged-in user the editor is never offered.
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null )
        {
          return false;
        }
        if( !HDUsersAndGroups.isSupporter( currentUserAccount ) )
        {
          // Non-supporters get the editor only when a mandatory-field setting exists for this
          // field and its user setting is not HIDDEN; supporters fall through to the default
          // check.
          MandatoryFieldsManager mandatoryFieldsManager = ServerPluginManager.getInstance().getSingleInstance( MandatoryFieldsManager.class );
          List<MandatoryFieldVO> mandatoryFieldSettings = mandatoryFieldsManager.getMandatoryFieldSettings();
          // Only the first setting whose ticket field equals this field counts.
          MandatoryFieldVO mandatoryField =  mandatoryFieldSettings.stream().filter( f -> f.getTicketField().equals( field )).findFirst().orElse( null );
          if( mandatoryField != null && mandatoryField.getUserMandatorySetting() != MandatoryFieldVO.MandatoryType.HIDDEN )
          {
            return true;
          }
          return false;
        }
        return super.isAvailable( tickets );
      }

      @Override
      public String getFieldKey()
      {
        return AbstractTicketFieldDefinitionForCustomFields.this.getKey();
      }

      @Override
      public String getDisplayType()
      {
        return "textinput";
      }

      @Override
      public String getDisplayName()
      {
        return AbstractTicketFieldDefinitionForCustomFields.this.getDisplayName();
      }

      @Override
      public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
      {
        // A missing key stores null, which clears the field.
        final String custom = values.get( getFieldKey() );
        if( custom != null )
        {
          ticketData.put( field, custom );
        }
        else
        {
          ticketData.put( field, null );
        }
      }

      @Override
      public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
      {
        // With no ticket or no stored value, an empty string is sent so the client always gets an
        // entry for the key.
        if( ticket != null )
        {
          final String custom = ticket.getValue( field );
          values.put( getFieldKey(), custom != null ? custom : "" );
        }
        else
        {
          values.put( getFieldKey(), "" );
        }
      }
    };
  }

  /**
   * Creates the SelectEditDefinition for a ticket field with a list of selectable values.
   *
   * @param field the TicketField which is displayed by this definition.
   * @param multi if multiple entries can be selected, otherwise only one entry can be selected.
   * @param customValues if a custom string can be entered, otherwise only predefined values can be selected.
   * @return The SelectEditDefinition for a ticket field with a list of selectable values
   */
  @SuppressWarnings("unchecked")
  protected SelectEditDefinition getSelectEditDefinition( TicketFieldCustomField field,
                                                          boolean multi,
                                                          boolean customValues )
  {
    return new SelectEditDefinition()
    {

      @Override
      public boolean isAvailable( List<TicketVO> tickets )
      {
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        if( currentUserAccount == null )
        {
          return false;
        }
        if( !HDUsersAndGroups.isSupporter( currentUserAccount ) )
        {
          MandatoryFieldsManager mandatoryFieldsManager = ServerPluginManager.getInstance().getSingleInstance( MandatoryFieldsManager.class );
          List<MandatoryFieldVO> mandatoryFieldSettings = mandatoryFieldsManager.getMandatoryFieldSettings();
          MandatoryFieldVO mandatoryField =  mandatoryFieldSettings.stream().filter( f -> f.getTicketField().equals( field )).findFirst().orElse( null );
          if( mandatoryField != null && mandatoryField.getUserMandatorySetting() != MandatoryFieldVO.MandatoryType.HIDDEN )
          {
            return true;
          }
          return false;
        }
        return super.isAvailable( tickets );
      }

      @Override
      public String getFieldKey()
      {
        return AbstractTicketFieldDefinitionForCustomFields.this.getKey();
      }

      @Override
      public String getDisplayType()
      {
        // Multi takes precedence, so with both flags true the type is "selectmulti".
        if( multi )
        {
          return "selectmulti";
        }
        if( customValues )
        {
          return "selecteditable";
        }
        return "select";
      }

      @Override
      public String getDisplayName()
      {
        return AbstractTicketFieldDefinitionForCustomFields.this.getDisplayName();
      }

      @Override
      public void updateTicketData( MutableTicketData ticketData, Map<String, String> values )
      {
        // An empty or missing value clears the field.
        String value = values.get( getFieldKey() );
        if( !StringFunctions.isEmpty( value ) )
        {
          if( multi )
          {
            // Multi-select values are stored exactly as the client sent them.
            ticketData.put( field, value);
          }
          else
          {
            // Single selects arrive as a JSON SelectOption; only its value is stored, and an empty
            // value clears the field.
            SelectOption selectOption = new Json().fromJson( value, SelectOption.class );
            String valueString = selectOption.getValue();
            if( !StringFunctions.isEmpty( valueString) )
            {
              ticketData.put( field, valueString );
            }
            else
            {
              ticketData.put( field, null );
            }
          }
        }
        else
        {
          ticketData.put( field, null );
        }
      }

      @Override
      public void updateCurrentValue( TicketVO ticket, GUID ownerId, Map<String, String> values )
      {
        String custom = null;
        if( multi )
        {
          if( ticket != null )
          {
            custom = ticket.getValue( field );
            values.put( getFieldKey(), custom != null ? custom : "" );
          }
          else
          {
            values.put( getFieldKey(), "" );
          }
        }
        else
        {
          // The stored string is used as both value and label, matching what updateTicketData
          // parses back; with nothing stored, an empty option is sent.
          SelectOption option = new SelectOption("", "");
          if( ticket != null )
          {
            custom = ticket.getValue( field );
            if( custom != null )
            {
              option = new SelectOption(custom, custom);
            }
          }
          values.put( getFieldKey(), new Json().toJson( option ) );
        }
      }

      @Override
      public SelectOptionResult getSelectOptions( List<TicketVO> tickets, String search, int maxSize, int startIndex )
      {
        List<SelectOption> list = new ArrayList<>();
        // Options come from the current user's edit settings for the field; when there are none,
        // the match list stays empty.
        SelectOptionResult data = CustomFieldDefinitionEditInformations.getData( UserManager.getInstance().getCurrentUserAccount(), field, true );
        if( data != null )
        {
          List<SelectOption> allOptions = data.getOptions();
          for( SelectOption option: allOptions )
          {
            String label = option.getLabel();
            // Matching is a case-insensitive substring test on the label, and a null label counts
            // as empty, so an empty search keeps every option.
            if( label == null )
            {
              label = "";
            }
            if( label.toLowerCase().contains( search.toLowerCase() ) )
            {
              list.add( option );
            }
          }
        }
        // A start past the end gives a total of 0 and no options.
        if( list.size() < startIndex )
        {
          return new SelectOptionResult( 0, new ArrayList<>() );
        }
        // The page is [startIndex, min(size, startIndex + maxSize)), and the total reports all
        // matches. For example, 12 matches with startIndex 10 and maxSize 5 return entries 10 and
        // 11 with a total of 12.
        List<SelectOption> subList = list.subList( startIndex, Math.min( list.size(), startIndex + maxSize ) );
        return new SelectOptionResult( list.size(), subList );
      }
    };
  }
}
