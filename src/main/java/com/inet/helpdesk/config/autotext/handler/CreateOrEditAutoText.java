/*
 * Builds everything the UI needs to create, edit or duplicate an autotext. It first checks that a
 * user is logged in and has a helpdesk user id. It then picks a visibility filter from the user's
 * admin status, permissions and supporter role, and rejects a requested id that is not among the
 * autotexts the user may configure. The response is filled with the groups that still hold visible
 * autotexts, any saved attachments, the editor field descriptions, the default font values and the
 * placeholder groups from getPlaceholderList. For an existing id the stored autotext is copied in,
 * with getUniqueLabel supplying a copy label when duplicating and getGroups serializing its
 * memberships. Read-only and share flags are set last.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.helpdesk.config.TargetChild;
import com.inet.helpdesk.config.TargetEntry;
import com.inet.helpdesk.config.TargetParent;
import com.inet.helpdesk.config.autotext.data.AutoTextDescription;
import com.inet.helpdesk.config.autotext.data.AutoTextGroupsDescription;
import com.inet.helpdesk.config.autotext.data.AutoTextPlaceholder;
import com.inet.helpdesk.config.autotext.data.CreateOrEditAutoTextRequest;
import com.inet.helpdesk.config.autotext.data.CreateOrEditAutoTextResponse;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextMember;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.core.ticketmanager.ui.model.TicketFieldDefinition;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.plugins.ticketlist.api.TicketFieldRendererId;
import com.inet.helpdesk.plugins.ticketlist.api.data.SavedAttachmentData;
import com.inet.helpdesk.plugins.ticketlist.api.editing.FieldEditDescription;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.id.GUID;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.AccessDeniedException;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.groups.UserGroupTreeUtils;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.awt.Font;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This call returns the header data and the required mask definitions for an autotext, so it can be edited or created in the ui.
 */
public class CreateOrEditAutoText extends ServiceMethod<CreateOrEditAutoTextRequest, CreateOrEditAutoTextResponse>
{
    @Override
    public String getMethodName()
    {
        return "autotext.createoreditautotext";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    @Override
    public CreateOrEditAutoTextResponse invoke( HttpServletRequest req, HttpServletResponse resp, CreateOrEditAutoTextRequest payload )
            throws IOException
    {
        // The manager obtained here serves the whole call: it lists the groups and configurable
        // autotexts, loads the selected autotext, and is passed on to getUniqueLabel and
        // getPlaceholderList.
        AutoTextManager man = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );

        HashMap<String, String> fieldValues = new HashMap<>();
        HashMap<String, FieldEditDescription> fieldDescriptions = new HashMap<>();
        CreateOrEditAutoTextResponse createOrEditAutoTextResponse = new CreateOrEditAutoTextResponse();

        //groups
        List<String> groups = man.getAutoTextGroups(); // list of all groups

        // group/userId information
        UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();
        // Without a logged-in account there is nothing to check permissions against, so the
        // request is refused before any autotext data is read.
        if( currentUserAccount == null )
        {
            throw new AccessDeniedException(
                    HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.accessdenied" ) );
        }
        int hdUserID = HDUsersAndGroups.getUserID( currentUserAccount.getID() );
        // A result of -1 means the account has no helpdesk user id. That id is needed later for
        // the owner comparison and for the name lookup in getUniqueLabel, so the request is
        // refused here as well.
        if( hdUserID == -1 )
        {
            throw new AccessDeniedException(
                    HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.accessdenied" ) );
        }
        Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( currentUserAccount.getID() );
        // Admin group membership is tested by looking for the group with GROUPID_ADMIN in the
        // user's own group set.
        boolean isAdminGroup = groupsForUser.contains( UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ) );
        boolean isSupporterGroup = HDUsersAndGroups.isSupporter( currentUserAccount );
        boolean userIsAdmin = currentUserAccount.getAccountType().equals( UserAccountType.Administrator );
        boolean userHasPermission = SystemPermissionChecker.hasAnyPermission( currentUserAccount.getID(),
                HdPermissions.TEMPLATE_DEFINITION, Permission.CONFIGURATION );
        List<AutoTextVO> allAutoTexts;
        // The filter is chosen from most to least privileged. An admin account or admin group
        // member gets IS_ADMIN, a permission holder or supporter gets HAS_PERMISSION, and everyone
        // else only sees their own autotexts through IS_OWNER. For example, a supporter without
        // the configuration permission falls into the second branch.
        if( userIsAdmin || isAdminGroup )
        {
            allAutoTexts = man.getConfigurableAutoTextsForUser( currentUserAccount.getID(),
                    AutoTextManager.VisibilityFilter.IS_ADMIN );
        }
        else if( userHasPermission || isSupporterGroup )
        {
            allAutoTexts = man.getConfigurableAutoTextsForUser( currentUserAccount.getID(),
                    AutoTextManager.VisibilityFilter.HAS_PERMISSION );
        }
        else
        {
            allAutoTexts = man.getConfigurableAutoTextsForUser( currentUserAccount.getID(),
                    AutoTextManager.VisibilityFilter.IS_OWNER );
        }
        if( payload.getId() != null )
        {
            boolean cont = false;
            // Linear search for the requested id among the configurable autotexts, comparing
            // primitive ints through intValue. An id the chosen filter does not expose ends in the
            // noaccess ClientMessageException, so nothing outside the filter is ever loaded below.
            for( int i = 0; i < allAutoTexts.size(); i++ )
            {
                if( allAutoTexts.get( i ).getId() == payload.getId().intValue() )
                {
                    cont = true;
                    break;
                }
            }
            if( !cont )
            {
                throw new com.inet.http.ClientMessageException(
                        HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.noaccess" ) );
            }
        }
        // Collects the group labels of the visible autotexts. A set is used because many autotexts
        // share one label.
        HashSet<String> usergroups = new HashSet<>();
        for( AutoTextVO autoTextVO : allAutoTexts )
        {
            usergroups.add( autoTextVO.getGroupLabel() );
        }
        // only allow groups that contain autotexts
        groups.retainAll( usergroups );
        // The group order from getAutoTextGroups is kept, and groups with no visible autotext are
        // dropped. For example, groups [A, B, C] with visible autotexts only in A and C become [A,
        // C].
        createOrEditAutoTextResponse.setGroups( groups );

        // does this entry already exist and has attachments?
        // then send this to the response
        // existing attachments
        if( payload.getId() != null )
        {
            // Saved attachments are only looked up when the attachments plugin is loaded, and only
            // for an existing id.
            if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
            {
                List<SavedAttachmentData> existingAttachments = AutoTextAttachmentHelper.getAutoTextAttachments( payload.getId() );
                createOrEditAutoTextResponse.setExistingAttachments( existingAttachments );
            }
        }

        // fill field values
        fieldValues.put( TicketFieldRendererId.htmlcontent.name(), String.valueOf( true ) );
        // attachments
        if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
        {
            // The attachments field, with a value of "0" and the "attachmentsadd" editor, is
            // offered only together with the attachments plugin. The htmlcontent flag and the html
            // editor field are always present.
            fieldValues.put( TicketFieldRendererId.attachments.name(), String.valueOf( 0 ) );
            fieldDescriptions.put( TicketFieldRendererId.attachments.name(),
                                   new FieldEditDescription( TicketFieldRendererId.attachments.name(), "attachmentsadd",
                                                             HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.field.attachments" ),
                                                             null ) );
        }

        // html editor
        fieldDescriptions.put( TicketFieldRendererId.htmleditor.name(),
                               new FieldEditDescription( TicketFieldRendererId.htmleditor.name(), "htmltext",
                                                         HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.field.htmleditor" ),
                                                         null ) );

        // The default ticket font fills the editor's font values, with the size given in points. A
        // 10 pt font, for example, yields "10pt".
        Font defaultFont = TicketTextFunctions.getDefaultFont();
        fieldValues.put( TicketFieldRendererId.fontname.name(), defaultFont.getFamily() );
        fieldValues.put( TicketFieldRendererId.fontsize.name(), defaultFont.getSize() + "pt" );

        //set fields
        createOrEditAutoTextResponse.setFieldDescriptions( fieldDescriptions );
        createOrEditAutoTextResponse.setFieldValues( fieldValues );

        // placeholders
        List<AutoTextPlaceholder> allPossiblePlaceholders = getPlaceholderList( man );
        createOrEditAutoTextResponse.setAutoTextPlaceholder( allPossiblePlaceholders );

        // data for the selected autotext
        AutoTextDescription autoTextDescription = null;
        // For an existing id, the description keeps that id even when duplicating; only the label
        // changes. setIsReadOnly(false) is called when the current user owns the autotext, is an
        // admin account or admin group member, or holds the permission, so a supporter without the
        // permission who is not the owner never triggers it on this path.
        if( payload.getId() != null )
        {
            // autotext exists - get the information about this autotext entry
            AutoTextVO autoTextVO = man.get( payload.getId() );
            autoTextDescription = new AutoTextDescription( payload.getId() );
            // A non-null duplicate id switches to a generated copy label; otherwise the stored
            // label is used as is.
            autoTextDescription.setLabel(
                    payload.getDuplicateAutotextId() == null ? autoTextVO.getLabel() : getUniqueLabel( autoTextVO.getLabel(), man, hdUserID ) );
            autoTextDescription.setGroup( autoTextVO.getGroupLabel() );
            autoTextDescription.setFlags( autoTextVO.getTyp() );
            autoTextDescription.setShortcut( autoTextVO.getShortcut() );
            autoTextDescription.setOwnerId( autoTextVO.getUserId() );
            String userDisplayName = "";
            // The owner display name stays an empty string when the autotext has no owner id or no
            // account exists for it.
            if( autoTextVO.getUserId() != null )
            {
                UserAccount userAccount = HDUsersAndGroups.getUserAccount( autoTextVO.getUserId().intValue() );
                if( userAccount != null )
                {
                    userDisplayName = userAccount.getDisplayName();
                }
            }
            autoTextDescription.setOwnerDisplayName( userDisplayName );
            // ownerId holds the stored owner, while userId holds the current helpdesk user, which
            // lets the two be compared.
            autoTextDescription.setUserId( hdUserID );
            AutoTextGroupsDescription autoTextEntry = getGroups( autoTextVO.getMemberships() );
            autoTextDescription.setAutoTextGroups( autoTextEntry );

            String contentText = autoTextVO.getContentText();
            // Only non-empty content is inlined; a null or empty text is passed through unchanged.
            if( !StringFunctions.isEmpty( contentText ) )
            {
                contentText = TicketTextFunctions.getInlinedHtml( contentText, false );
            }
            autoTextDescription.setHtmlContent( contentText );

            // read-only
            if( Integer.valueOf( hdUserID ).equals( autoTextVO.getUserId() ) || userIsAdmin || isAdminGroup || userHasPermission )
            {
                // True if the user is allowed to edit the autotext.
                createOrEditAutoTextResponse.setIsReadOnly( false );
            }
        }

        // create a new autotext is always allowed.
        if( payload.getId() == null || payload.getId().equals( -1 ) )
        {
            // True if the user is allowed to edit the autotext.
            createOrEditAutoTextResponse.setIsReadOnly( false );
        }

        // shared groups
        if( isAdminGroup || userIsAdmin || userHasPermission )
        {
            // Sharing is offered to admin accounts, admin group members and permission holders.
            // Supporters lacking the permission are not included.
            createOrEditAutoTextResponse.setCanShare( true );
        }

        //set autotext data
        if( autoTextDescription == null )
        {
            // A new autotext gets an empty description with a null id, so the response always
            // carries a description.
            autoTextDescription = new AutoTextDescription( null );
        }
        createOrEditAutoTextResponse.setAutoTextDescription( autoTextDescription );

        return createOrEditAutoTextResponse;
    }

    /**
     * Returns a unique available label, based on the given label with the string "(Copy of)" added to the end.
     * If this label is already used, then an additional counter is added.
     *
     * @param label the label
     * @param man the manager
     * @param hdUserID the user
     * @return the unique label, or the given label if no unique one was found
     */
    private String getUniqueLabel( String label, AutoTextManager man, int hdUserID )
    {
        // A name counts as taken only when it maps to true; a name mapped to false may be reused,
        // just like an absent one.
        HashMap<String, Boolean> allAutoTextNames = man.getAllAutoTextNames( hdUserID );

        // The first candidate is the label followed by the localized copy text in parentheses, for
        // example "Greeting (Copy of)".
        String testLabel = label + " (" + HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.copyof" ) + ")";

        if( !allAutoTextNames.containsKey( testLabel ) )
        {
            return testLabel;
        }
        else if( !allAutoTextNames.get( testLabel ).booleanValue() )
        {
            return testLabel;
        }
        else
        {
            // Numbered candidates run from 1 to 999. If "Greeting (Copy of)" and "Greeting (Copy
            // of 1)" are taken, the result is "Greeting (Copy of 2)".
            int counter = 1;
            while( counter < 1000 )
            {
                testLabel = label + " (" + HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.copyof" ) + " " + counter + ")";
                if( !allAutoTextNames.containsKey( testLabel ) )
                {
                    return testLabel;
                }
                else if( !allAutoTextNames.get( testLabel ).booleanValue() )
                {
                    return testLabel;
                }
                counter++;
            }
        }
        // Reached only when all 1000 candidates are taken, in which case the unchanged label is
        // returned.
        return label;
    }

    /**
     * Returns the groups depending on the memberlist.
     *
     * @param memberlist a list containing one entry for every person or group.
     * @return the details - a list of all groups an all children, or null if the memberlist is empty
     */
    private AutoTextGroupsDescription getGroups( List<AutoTextMember> memberlist )
    {
        // A null or empty member list yields null, so the description then gets no group data.
        if( memberlist == null || memberlist.isEmpty() )
        {
            return null;
        }

        UserGroupManager gman = UserGroupManager.getInstance();
        UserManager uman = UserManager.getInstance();
        List<TargetEntry> entryList = new ArrayList<>();
        // All groups are fetched once and reused for every descendant search inside the loop.
        Set<UserGroupInfo> allGroups = gman.getAllGroups();
        for( AutoTextMember autoTextMember : memberlist )
        {
            GUID guid = autoTextMember.getId();

            if( autoTextMember.getType().equals( Type.group ) )
            {
                UserGroupInfo group = gman.getGroup( guid );
                // Missing or inactive groups are silently skipped rather than reported.
                if( group == null || !group.isActive() )
                {
                    continue;
                }
                TargetEntry entry = new TargetEntry( guid, Type.group, group.getType().getName(), group.getDisplayName() );
                // The children list holds every descendant group as returned by
                // findDescendantGroups, not just the direct children.
                UserGroupTreeUtils.DescendantGroups descendantGroups = UserGroupTreeUtils.findDescendantGroups( group, allGroups );
                List<TargetChild> children = new ArrayList<>();
                for( UserGroupInfo userGroupInfo : descendantGroups.getDescendantGroups() )
                {
                    children.add( new TargetChild( userGroupInfo.getID(), userGroupInfo.getDisplayName() ) );
                }
                entry.setChildren( children );

                // collect all parent of the selected group - so we can simply view the full path
                List<TargetParent> parents = new ArrayList<>();
                UserGroupInfo parentGroup = group;
                // The loop walks up to the root, so the parents are ordered from the nearest
                // parent outward. A group C under B under A yields [B, A].
                while( parentGroup.hasParent() )
                {
                    parentGroup = gman.getGroup( parentGroup.getParentID() );
                    parents.add( new TargetParent( parentGroup.getID(), parentGroup.getDisplayName() ) );
                }
                entry.setParents( parents );
                entryList.add( entry );
            }
            else if( autoTextMember.getType().equals( Type.user ) )
            {
                // Memberships whose user account no longer exists are skipped. For users, the
                // account type name takes the place of the group type name.
                UserAccount userAccount = uman.getUserAccount( guid );
                if( userAccount == null )
                {
                    continue;
                }
                TargetEntry entry = new TargetEntry( guid, Type.user, userAccount.getAccountType().name(), userAccount.getDisplayName() );
                entryList.add( entry );
            }
        }
        AutoTextGroupsDescription autoTextGroupsDescription = new AutoTextGroupsDescription();
        // The UI receives the entries as one JSON string, not as structured objects.
        autoTextGroupsDescription.setValue( new Json().toJson( entryList ) );

        return autoTextGroupsDescription;
    }

    /**
     * Returns a list of all placeholder for autotext. The list is separated in four groups.
     * 
     * @param man the manager
     * @return a list containing all groups
     */
    private List<AutoTextPlaceholder> getPlaceholderList( AutoTextManager man )
    {
        // Each placeholder key is assigned to a group by its prefix, and the key's value is
        // carried along as the entry text.
        Map<String, String> allPossiblePlaceholders = man.getAllPossiblePlaceholders();
        List<AutoTextPlaceholder> list = new ArrayList<>();

        //split into four groups
        AutoTextPlaceholder autoTextPlaceholderTicket = new AutoTextPlaceholder( TicketFieldDefinition.FIELD_GROUPING.TICKET.getDisplayName() );
        AutoTextPlaceholder autoTextPlaceholderOwner = new AutoTextPlaceholder( TicketFieldDefinition.FIELD_GROUPING.TICKET_OWNER.getDisplayName() );
        AutoTextPlaceholder autoTextPlaceholderUser = new AutoTextPlaceholder(
                HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.placeholder.user" ) );
        AutoTextPlaceholder autoTextPlaceholderDateTime = new AutoTextPlaceholder(
                HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.placeholder.datetime" ) );
        for( String phKey : allPossiblePlaceholders.keySet() )
        {
            // Routing examples: a key starting with "ticketowner." goes to the owner group,
            // "currentuser." to the user group and "datetime." to the date/time group. Every other
            // key, such as one starting with "ticket.", lands in the ticket group.
            if( phKey.startsWith( "ticketowner." ) )
            {
                autoTextPlaceholderOwner.addEntry( phKey, allPossiblePlaceholders.get( phKey ) );
            }
            else if( phKey.startsWith( "currentuser." ) )
            {
                autoTextPlaceholderUser.addEntry( phKey, allPossiblePlaceholders.get( phKey ) );
            }
            else if( phKey.startsWith( "datetime." ) )
            {
                autoTextPlaceholderDateTime.addEntry( phKey, allPossiblePlaceholders.get( phKey ) );
            }
            else
            {
                autoTextPlaceholderTicket.addEntry( phKey, allPossiblePlaceholders.get( phKey ) );
            }
        }

        // Data is sorted
        autoTextPlaceholderTicket.sort();
        // The list always contains four groups in the fixed order ticket, owner, user, date/time,
        // each sorted, even when a group has no entries.
        list.add( autoTextPlaceholderTicket );
        autoTextPlaceholderOwner.sort();
        list.add( autoTextPlaceholderOwner );
        autoTextPlaceholderUser.sort();
        list.add( autoTextPlaceholderUser );
        autoTextPlaceholderDateTime.sort();
        list.add( autoTextPlaceholderDateTime );
        return list;
    }
}
