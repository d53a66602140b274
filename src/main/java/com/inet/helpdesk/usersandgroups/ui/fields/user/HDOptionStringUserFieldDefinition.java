package com.inet.helpdesk.usersandgroups.ui.fields.user;

import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.http.servlet.ClientLocale;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.UserField;
import com.inet.usersandgroups.api.ui.fields.user.StringUserFieldDefinition;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * A custom user field whose label the administrator sets: the text of its option string (its row of
 * tblSprachLabels) in the language of the client, else in English, else the label of the field.
 */
public class HDOptionStringUserFieldDefinition extends StringUserFieldDefinition implements HDUserFieldDefinition
{
    private final int settingId;

    /**
     * @param panelKey the key of the panel
     * @param field the custom field
     * @param priority the position in the panel
     * @param settingId the id of the option string with the label (SetID of tblSprachLabels)
     */
    public HDOptionStringUserFieldDefinition( String panelKey, UserField<String> field, int priority, int settingId )
    {
        super( panelKey, field, priority );
        this.settingId = settingId;
    }

    /**
     * @param panelKey the key of the panel
     * @param field the custom field
     * @param fieldType the kind of input, e.g. "fieldtype_multiline"
     * @param priority the position in the panel
     * @param settingId the id of the option string with the label (SetID of tblSprachLabels)
     */
    public HDOptionStringUserFieldDefinition( String panelKey, UserField<String> field, String fieldType, int priority, int settingId )
    {
        super( panelKey, field, fieldType, priority );
        this.settingId = settingId;
    }

    @Override
    public String getLabel()
    {
        String label = readLabel( ClientLocale.getThreadLocale().getLanguage() );
        if( StringFunctions.isEmpty( label ) )
        {
            label = readLabel( "en" );
        }
        return StringFunctions.isEmpty( label ) ? super.getLabel() : label;
    }

    private String readLabel( String language )
    {
        List<ConnectionFactory> factories = ServerPluginManager.getInstance().get( ConnectionFactory.class );
        if( factories.isEmpty() )
        {
            return null;
        }
        try( Connection con = factories.get( 0 ).getConnection();
                        PreparedStatement st = con.prepareStatement( "SELECT LabelText FROM tblSprachLabels WHERE SetID = ? AND SprID = ?" ) )
        {
            st.setInt( 1, settingId );
            st.setString( 2, language );
            try( ResultSet rs = st.executeQuery() )
            {
                return rs.next() ? rs.getString( 1 ) : null;
            }
        }
        catch( SQLException e )
        {
            HDLogger.warn( "Could not read the label of option string " + settingId + ": " + e.getMessage() );
            return null;
        }
    }
}
