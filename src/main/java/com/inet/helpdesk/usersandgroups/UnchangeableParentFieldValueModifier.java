package com.inet.helpdesk.usersandgroups;

import com.inet.field.SelectOption;
import com.inet.field.SelectOptionResult;
import com.inet.lib.json.Json;
import com.inet.plugin.DynamicExtensionManager;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.FieldDefinition;
import com.inet.usersandgroups.api.ui.fields.group.SelectGroupFieldDefinition;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The UnchangeableParentFieldValueModifier implementation is used to display a static message instead of a selection
 * for the parent group when no other groups are available.
 */

public class UnchangeableParentFieldValueModifier implements FieldValueModifier
{

  @Override
  public void modifyUserFieldValues( UserAccount userAccount, Map<String, FieldValue> fieldValues )
  {
    // not used
  }

  /**
   * Shows a disabled static message in place of the parent selection when at most one candidate
   * parent exists. Groups without a "resource.parent" entry are left unchanged.
   */
  @Override
  public void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> fieldValues )
  {
    FieldValue fieldValue = fieldValues.get( "resource.parent" );
    if( fieldValue == null )
    {
      return;
    }

    List<SelectOption> options = new ArrayList<>();
    List<FieldDefinition> fieldDefinitions = DynamicExtensionManager.getInstance()
                                                                    .get( FieldDefinition.class );
    for( FieldDefinition fieldDefinition : fieldDefinitions )
    {
      if( fieldDefinition instanceof SelectGroupFieldDefinition
          && fieldDefinition.getFieldKey().equals( "resource.parent" ) )
      {
        SelectGroupFieldDefinition selectGroupFieldDefinition = (SelectGroupFieldDefinition)fieldDefinition;
        // An empty filter with at most 10 results is enough to tell whether more than one option
        // exists.
        SelectOptionResult optionsResult = selectGroupFieldDefinition.getOptions( group, "", 0, 10 );
        options.addAll( optionsResult.getOptions() );
      }
    }

    // A single option or none leaves nothing to choose.
    if( options.size() <= 1 )
    {
      fieldValue.setEnabled( false );
      SelectOption option = new SelectOption( "",
                                              HDFieldDisplayNameProvider.MSG.getMsg( "unchangeableparent.message" ) );
      // The value is the JSON form of an option with an empty key, so the message appears as the
      // selected entry.
      fieldValue.setValue( new Json().toJson( option ) );
    }
  }

}
