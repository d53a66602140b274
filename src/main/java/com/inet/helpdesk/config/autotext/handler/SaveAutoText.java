/*
 * Handles a save request for an auto text. It checks that the current user may edit auto texts,
 * wraps each uploaded multipart part in a LargeContent that opens its stream only when read, and
 * parses the JSON member list. It then either updates an existing auto text or adds a new one
 * through the AutoTextManager. When the attachments plugin is loaded, requested deletions run
 * before the save, and new or duplicated attachments are added after it, once a new auto text has
 * its id. Each opened upload stream goes into a shared list so the finally block can close it, and
 * any failure is logged and rethrown as a ClientMessageException with a user-friendly message.
 */
package com.inet.helpdesk.config.autotext.handler;

import com.inet.helpdesk.config.TargetEntry;
import com.inet.helpdesk.config.autotext.data.AutoTextDescription;
import com.inet.helpdesk.config.autotext.data.AutoTextGroupsDescription;
import com.inet.helpdesk.config.autotext.data.SaveAutoTextsRequest;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.TicketTextFunctions;
import com.inet.helpdesk.core.permissions.HdPermissions;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextManager;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextMember;
import com.inet.helpdesk.core.ticketmanager.model.AutoTextVO;
import com.inet.helpdesk.plugin.HelpdeskServerPlugin;
import com.inet.helpdesk.shared.rpc.LargeContent;
import com.inet.helpdesk.usersandgroups.HDUsersAndGroups;
import com.inet.http.ClientMessageException;
import com.inet.http.upload.AttachmentDescription;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.permissions.Permission;
import com.inet.permissions.SystemPermissionChecker;
import com.inet.plugin.ServerPluginManager;
import com.inet.remote.gui.angular.ServiceMethod;
import com.inet.shared.http.upload.AttachmentType;
import com.inet.usersandgroups.UsersAndGroups;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserAccountType;
import com.inet.usersandgroups.api.user.UserManager;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

/**
 * Saves an auto text from a request that carries the form values and additional lists of attachments.
 * To get the {@link InputStream} to attachments it uses the given {@link HttpServletRequest}.
 */
public class SaveAutoText extends ServiceMethod<SaveAutoTextsRequest, Void>
{

    @Override
    public Void invoke( HttpServletRequest req, HttpServletResponse resp, SaveAutoTextsRequest payload ) throws IOException
    {
        // Filled only when a LargeContent asks its provider for a stream. This lets the finally
        // block close every opened upload, even if the save fails part way.
        ArrayList<InputStream> openStream = new ArrayList<>();

        try
        {
            AutoTextDescription desc = payload.getAutoTextDescription();

            UserAccount currentUserAccount = UserManager.getInstance().getCurrentUserAccount();

            // The helpdesk user id is used only as the owner of a newly created auto text; updates
            // keep the owner id sent by the client.
            Integer hdUserId = HDUsersAndGroups.getUserID( currentUserAccount.getID() );
            AutoTextManager man = ServerPluginManager.getInstance().getSingleInstance( AutoTextManager.class );

            Set<UserGroupInfo> groupsForUser = UserGroupManager.getInstance().getGroupsForUser( //
                            currentUserAccount.getID() );

            boolean isAdminGroup = groupsForUser
                            .contains( UserGroupManager.getInstance().getGroup( UsersAndGroups.GROUPID_ADMIN ) );
            boolean isSupporterGroup = HDUsersAndGroups.isSupporter( currentUserAccount );

            boolean userIsAdmin = currentUserAccount.getAccountType().equals( UserAccountType.Administrator );
            boolean userHasPermission = SystemPermissionChecker
                            .hasAnyPermission( currentUserAccount.getID(), //
                                            HdPermissions.TEMPLATE_DEFINITION //
                                            , Permission.CONFIGURATION );

            // The user may save if any one of four conditions holds: member of the admin group,
            // administrator account type, template-definition or configuration permission, or
            // supporter. Otherwise the request is rejected before anything is changed.
            if( !( isAdminGroup || userIsAdmin || userHasPermission || isSupporterGroup ) )
            {
                throw new ClientMessageException(
                                HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.nopermission" ) );
            }

            HashMap<String, String> fieldValues = payload.getFieldValues();
            // The HTML comes from the form field named htmleditor, and its attachment paths are
            // rewritten for the server before it is stored.
            String htmlText = fieldValues.get( "htmleditor" );

            htmlText = TicketTextFunctions.correctAttachmentPathesForServer( htmlText );

            Integer autotextId = desc.getId();
            ArrayList<String> deleteAttachments = payload.getDeleteAttachments();
            // Deletions apply only when editing an existing auto text, the list is non-empty and
            // the attachments plugin is loaded. They run before the auto text itself is updated.
            if( autotextId != null && deleteAttachments != null && !deleteAttachments.isEmpty()
                            && ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
            {
                AutoTextAttachmentHelper.deleteAutoTextAttachments( autotextId, deleteAttachments );
            }

            List<LargeContent> addedAttachments = new ArrayList<>();
            if( payload.getAttachments() != null )
            {
                // Parts are matched to descriptions by position: the first description uses part
                // attachment0, the second attachment1, and so on, so parts and descriptions must
                // arrive in the same order.
                int attachmentNumber = 0;
                for( AttachmentDescription ad : payload.getAttachments() )
                {
                    Part f = req.getPart( "attachment" + attachmentNumber++ );
                    // No stream is opened here. The provider calls f.getInputStream only when the
                    // content is read, and records the stream in openStream for closing.
                    LargeContent lc = new LargeContent( new LargeContent.InputStreamProvider()
                    {

                        @Override
                        public InputStream getStream()
                        {
                            try
                            {
                                InputStream inputStream = f.getInputStream();
                                openStream.add( inputStream );
                                return inputStream;
                            }
                            catch( Throwable t )
                            {
                                // Failures while opening a part are logged and reported as a
                                // ClientMessageException with a user-friendly message.
                                HDLogger.error( t );
                                throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( t ) );
                            }

                        }

                        @Override
                        public long getSize()
                        {
                            return f.getSize();
                        }
                    } );
                    // The type is converted by enum constant name, so both enums need matching
                    // names; an unknown name makes valueOf throw, which the outer catch turns into
                    // a client message.
                    lc.setContentType( AttachmentType.valueOf( ad.getAttachmentType().name() ) );
                    lc.setLastModified( ad.getLastModified() );
                    lc.setName( ad.getName() );
                    addedAttachments.add( lc );
                }
            }

            String group = desc.getGroup();

            List<AutoTextMember> memberList = getMemberList( desc.getAutoTextGroups() );

            boolean isGroupEveryone = false;
            // A list holding exactly one entry with the all-users group id counts as everyone. For
            // example, a single all-users entry sets the flag, while all-users plus any second
            // entry does not.
            if( memberList != null && memberList.size() == 1
                            && memberList.get( 0 ).getId().equals( UsersAndGroups.GROUPID_ALLUSERS ) )
            {
                isGroupEveryone = true;
            }

            // Restricting an auto text to specific members also needs the users-and-groups manager
            // permission. A null member list, or the single all-users entry, skips this check.
            if( memberList != null && !isGroupEveryone && !SystemPermissionChecker.hasAnyPermission(
                            currentUserAccount.getID(), UsersAndGroups.PERMISSION_USERS_AND_GROUPS_MANAGER ) )
            {
                throw new ClientMessageException(
                                HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.nopermission" ) );
            }

            if( autotextId != null )
            {
                AutoTextVO of = AutoTextVO.of( autotextId, desc.getOwnerId(), desc.getLabel(), desc.getFlags(),
                                htmlText, desc.getShortcut(), group, memberList );
                AutoTextVO autoTextVO = man.get( autotextId );
                // An id that the manager no longer knows is rejected with a message instead of
                // being saved as a new entry.
                if( autoTextVO == null )
                {
                    throw new ClientMessageException(
                                    HelpdeskServerPlugin.MSG_CLIENT.getMsg( "configuration.autotext.edit.notexits" ) );
                }
                man.update( of );
            }
            else
            {
                // The new entry starts with id -1. After man.add, the id is read back from the
                // same object and used for attaching files below.
                AutoTextVO of = AutoTextVO.of( -1, hdUserId, desc.getLabel(), desc.getFlags(), htmlText,
                                desc.getShortcut(), group, memberList );
                man.add( of );
                // get the new autotextId back
                autotextId = of.getId();
            }

            if( ServerPluginManager.getInstance().isPluginLoaded( "attachments" ) )
            {
                // Runs after the save, so a newly added auto text already has its id. The upload
                // streams are opened only when the helper reads the LargeContent objects.
                AutoTextAttachmentHelper.addAttachmentsToAutotext( autotextId, addedAttachments );

                // duplication, we need to add also the previous attachments
                if( payload.getDuplicatedAutotextId() != null )
                {
                    // For a copy of another auto text, the source's attachments are also attached
                    // under the new id.
                    AutoTextAttachmentHelper.addDuplAttachmentsToAutotext( autotextId,
                                    payload.getDuplicatedAutotextId() );
                }

            }
        }
        catch( Throwable t )
        {
            // This covers the permission and not-found messages thrown above as well, so each
            // error is logged and rewrapped with a user-friendly message.
            HDLogger.error( t );
            throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( t ) );
        }
        finally
        {
            // Closes each stream the providers opened, whether or not the save succeeded.
            for( InputStream stream : openStream )
            {
                try
                {
                    stream.close();
                }
                catch( Throwable t )
                {
                    // A ClientMessageException is rethrown unchanged; any other close failure is
                    // logged and wrapped.
                    if( t instanceof ClientMessageException )
                    {
                        throw (ClientMessageException)t;
                    }

                    HDLogger.error( t );
                    throw new ClientMessageException( StringFunctions.getUserFriendlyErrorMessage( t ) );
                }
            }

        }

        return null;
    }

    @Override
    public String getMethodName()
    {
        return "autotext.saveautotext";
    }

    @Override
    public short getMethodType()
    {
        return 1;
    }

    /**
     * Turns the JSON list of target entries into auto text members, keeping each entry's GUID and
     * entry type. It returns null when the description is missing, its value is empty, or the JSON
     * yields no entries, so invoke sees either null or a non-empty list.
     */
    private List<AutoTextMember> getMemberList( AutoTextGroupsDescription groups )
    {
        if( groups == null )
        {
            return null;
        }
        String value = groups.getValue();
        if( StringFunctions.isEmpty( value ) )
        {
            return null;
        }

        // TargetEntry is passed as the element type because ArrayList.class alone carries no
        // generic type information.
        @SuppressWarnings( "unchecked" )
        ArrayList<TargetEntry> fromJson = (ArrayList<TargetEntry>)new Json().fromJson( value, ArrayList.class,
                        new Type[] { TargetEntry.class } );

        if( fromJson == null || fromJson.isEmpty() )
        {
            return null;
        }

        ArrayList<AutoTextMember> menbersList = new ArrayList<>();
        for( TargetEntry targetEntry : fromJson )
        {
            menbersList.add( new AutoTextMember( targetEntry.getGuid(), targetEntry.getEntryType() ) );
        }
        return menbersList;
    }

}
