/*
 * Disables fields in a user's edit form when a scheduled (non-manual) data import would overwrite
 * them. It acts only when the dataimport plugin is loaded and the account carries an import name.
 * It then finds the import configurations whose uid matches that name. For each, it maps every
 * mapped field's definition column through FieldMapping.DB_COLUMNS to an entry of
 * DataImportConnector.USER_IMPORT_USERFIELDS, and switches off the form values whose keys match.
 * Group field values are left untouched.
 */
package com.inet.helpdesk.usersandgroups;

import com.inet.helpdesk.config.FieldMapping;
import com.inet.helpdesk.config.FieldMappingEntry;
import com.inet.helpdesk.config.UserImportConfigInfo;
import com.inet.helpdesk.config.UserImportConfigInfoMap;
import com.inet.helpdesk.core.data.DataImportConnector;
import com.inet.helpdesk.core.model.dataimport.DataImportSchedule;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.FieldValueModifier;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.ui.fields.values.FieldValue;
import com.inet.usersandgroups.api.user.UserAccount;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * This field value modifier implementation checks if user fields are managed by
 * an active import and sets the fields that are updated during import to
 * disabled
 */

public class HDUserImportFieldValueModifier implements FieldValueModifier
{

  @Override
  public void modifyUserFieldValues( UserAccount userAccount, Map<String, FieldValue> fieldValues )
  {
    // No account means there is no import name to look up, so the form values stay as they are.
    if( userAccount == null )
    {
      return;
    }

    // Without the dataimport plugin no import can overwrite fields, so nothing is disabled.
    if( ServerPluginManager.getInstance().isPluginLoaded( "dataimport" ) )
    {
      String importName = userAccount.getValue( HDUsersAndGroups.FIELD_IMPORT_NAME );
      if( !StringFunctions.isEmpty( importName ) )
      {
        DataImportConnector dic = ServerPluginManager.getInstance()
                                                                          .getSingleInstance( DataImportConnector.class );
        UserImportConfigInfoMap userImports = dic.getUserImports();
        // Every configuration whose uid equals the account's import name is processed; the map
        // keys are only used to fetch the entries.
        for( String key : userImports.keySet() )
        {
          UserImportConfigInfo userImportConfigInfo = userImports.get( key );
          if( userImportConfigInfo.getUid().equals( importName ) )
          {
            // check import imports automatically, if not deactivate field
            // otherwise it may be changed
            DataImportSchedule schedule = userImportConfigInfo.getSchedule();
            // Only imports whose main time option is not MANUAL run on their own, so only their
            // mapped fields are locked.
            if( !schedule.getMainOption().equals( DataImportSchedule.MainTimeOption.MANUAL ) )
            {
              List<FieldMappingEntry> listFme = userImportConfigInfo.getFieldMapping();
              if( listFme != null )
              {
                ArrayList<String> toBeDisabled = new ArrayList<>();
                List<String> indexList = Arrays.asList( FieldMapping.DB_COLUMNS );
                for( FieldMappingEntry fme : listFme )
                {
                  // Entries with a null or empty selected column map no source data and leave
                  // their field editable.
                  if( fme.getSelectedColumn() != null && fme.getSelectedColumn().length() > 0 )
                  {
                    // DB_COLUMNS is offset by one against USER_IMPORT_USERFIELDS
                    int index = indexList.indexOf( fme.getDefininitionColumn() ) - 1;
                    // A definition column at position 0 of DB_COLUMNS gives -1 and one absent from
                    // it gives -2; both are skipped, while position 3 selects
                    // USER_IMPORT_USERFIELDS[2].
                    if( index > -1 )
                    {
                      UserField<?> currentField = DataImportConnector.USER_IMPORT_USERFIELDS[index];
                      toBeDisabled.add( currentField.getKey() );
                    }
                  }
                }
                // Form values are matched by user field key; collected keys with no form value in
                // the map have no effect.
                for( Map.Entry<String, FieldValue> entry : fieldValues.entrySet() )
                {
                  if( toBeDisabled.contains( entry.getKey() ) )
                  {
                    entry.getValue().setEnabled( false );
                  }
                }
              }
            }
          }
        }
      }
    }
  }

  @Override
  public void modifyGroupFieldValues( UserGroupInfo group, Map<String, FieldValue> fieldValues )
  {
    // not required
  }

}
