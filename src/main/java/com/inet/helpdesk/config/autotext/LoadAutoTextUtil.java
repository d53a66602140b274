package com.inet.helpdesk.config.autotext;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import com.inet.editor.HtmlConverter;
import com.inet.helpdesk.config.autotext.data.AutoTextEntry;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager.VisibilityFilter;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * Lists the auto texts of the configuration page for the current user.
 */
public class LoadAutoTextUtil
{
    /** The filter for the auto texts the user owns or that are shared with the user. */
    public static final String FILTER_VISIBLE = "visible";

    /** The filter for the auto texts the user owns. */
    public static final String FILTER_OWN     = "own";

    /** The filter for all auto texts; it gives an administrator all and any other user none. */
    public static final String FILTER_ALL     = "all";

    /**
     * Returns the auto texts of the current user that pass the filter and contain the search text (ignoring case)
     * in their name, shortcut, group or text. The sort id of an entry tells where the search text was found: 4 in
     * the name, 3 in the shortcut, 2 in the group, 1 in the text; without a search text it is 0.
     *
     * @param filter {@link #FILTER_VISIBLE}, {@link #FILTER_OWN} or {@link #FILTER_ALL}; null or any other value
     *            counts as {@link #FILTER_VISIBLE}
     * @param search the search text, null or empty for all
     * @return the entries in the order of the ids; empty without a current user or for a user without a user id
     */
    public static List<AutoTextEntry> getAutoTextEntries( String filter, String search )
    {
        List<AutoTextEntry> entries = new ArrayList<>();
        UserAccount user = UserManager.getInstance().getCurrentUserAccount();
        if( user == null || HDUsersAndGroups.getUserID( user ) == -1 )
        {
            return entries;
        }
        VisibilityFilter visibility = VisibilityFilter.HAS_PERMISSION;
        if( FILTER_OWN.equals( filter ) )
        {
            visibility = VisibilityFilter.IS_OWNER;
        }
        else if( FILTER_ALL.equals( filter ) )
        {
            visibility = VisibilityFilter.IS_ADMIN;
        }
        AutoTextManager man = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );
        String term = StringFunctions.isEmpty( search ) ? null : search.trim().toLowerCase( Locale.ROOT );
        for( AutoTextVO vo : man.getConfigurableAutoTextsForUser( user.getID(), visibility ) )
        {
            int sortId = 0;
            if( term != null && !term.isEmpty() )
            {
                sortId = contains( vo.getLabel(), term ) ? 4
                                : contains( vo.getShortcut(), term ) ? 3
                                : contains( vo.getGroupLabel(), term ) ? 2
                                : contains( HtmlConverter.html2text( vo.getContentText() ), term ) ? 1 : 0;
                if( sortId == 0 )
                {
                    continue;
                }
            }
            boolean shared = vo.getMemberships() != null && !vo.getMemberships().isEmpty();
            entries.add( new AutoTextEntry( vo.getId(), vo.getLabel(), vo.getGroupLabel(), vo.getShortcut(), vo.getTyp(), shared, sortId ) );
        }
        return entries;
    }

    private static boolean contains( String text, String term )
    {
        return text != null && text.toLowerCase( Locale.ROOT ).contains( term );
    }
}
