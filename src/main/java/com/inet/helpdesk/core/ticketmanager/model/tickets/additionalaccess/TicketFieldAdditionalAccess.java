/*
 * Defines the ticket field that holds extra read and write access for a ticket, as user and group
 * hashes inside a TicketAdditionalAccessValue. Besides copying and validating that value, its main
 * job is to turn an old and a new value into one change description.
 * constructReaStepDescriptionForFieldChange sorts every hash into added, removed or moved between
 * read and write. It renders each as a localized message through name() and joins them into a text
 * of at most 255 characters, summarizing whatever does not fit.
 */
package com.inet.helpdesk.core.ticketmanager.model.tickets.additionalaccess;

import com.inet.helpdesk.core.ticketmanager.model.TicketVOSingle;
import com.inet.helpdesk.core.ticketmanager.model.Tickets;
import com.inet.helpdesk.core.ticketmanager.model.tickets.TicketField;
import com.inet.usersandgroups.api.BasicFieldValidation;
import com.inet.usersandgroups.api.Hash;
import com.inet.usersandgroups.api.groups.UserGroupInfo;
import com.inet.usersandgroups.api.groups.UserGroupManager;
import com.inet.usersandgroups.api.ui.Type;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

import java.util.HashSet;
import java.util.Set;

/**
 * This value contains hashes for additional supporters and groups and specifies wether they will always have write access or not
 *
 */
public class TicketFieldAdditionalAccess extends TicketField<TicketAdditionalAccessValue>
{
    public static final String KEY = "additionalticketaccess";

    /**
     * Default constructor
     */
    public TicketFieldAdditionalAccess()
    {
        // An empty TicketAdditionalAccessValue is handed to the superclass as the field's initial
        // value.
        super( KEY, new TicketAdditionalAccessValue() );
    }

    @Override
    public TicketVOSingle getValueSourceForSlaveTicketForEnduser( TicketVOSingle master, TicketVOSingle slave )
    {
        // For an end user looking at a slave ticket, the value is always taken from the master
        // ticket; this method never reads the slave.
        return master;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public TicketAdditionalAccessValue copyValue( TicketAdditionalAccessValue fieldValue )
    {
        // A null value stays null; otherwise a new value is built from the old one's read and
        // write access collections.
        if( fieldValue == null )
        {
            return null;
        }
        return new TicketAdditionalAccessValue( fieldValue.getReadAccess(), fieldValue.getWriteAccess() );
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String valueToString( TicketAdditionalAccessValue fieldValue )
    {
        // Every value, whatever its content, is rendered as the same fixed text, so the access
        // lists never appear in this string form.
        return "<Freigabe>";
    }

    @Override
    public int getFieldChangeReaStepActionId()
    {
        return -38;
    }

    @Override
    protected String constructReaStepDescriptionForFieldChange( TicketAdditionalAccessValue oldFieldValue,
                                                                TicketAdditionalAccessValue newFieldValue )
    {
        // The six sets classify each hash by how it changed; a hash counted as moved between read
        // and write is never also reported as added or removed.
        Set<Hash> readAdded = new HashSet<>();
        Set<Hash> readRemoved = new HashSet<>();
        Set<Hash> writeAdded = new HashSet<>();
        Set<Hash> writeRemoved = new HashSet<>();

        Set<Hash> writeToRead = new HashSet<>();
        Set<Hash> readToWrite = new HashSet<>();

        // Null on either side is treated as an empty access list, so a first assignment reports
        // only additions and a clearing reports only removals.
        if( oldFieldValue == null )
        {
            oldFieldValue = new TicketAdditionalAccessValue();
        }

        if( newFieldValue == null )
        {
            newFieldValue = new TicketAdditionalAccessValue();
        }

        // Example: old read {u1, g1}, old write {u2}; new read {u2}, new write {u1, u3}. The loops
        // below give u1 readToWrite, g1 readRemoved, u2 writeToRead and u3 writeAdded.
        for( Hash hash : oldFieldValue.getReadAccess() )
        {
            if( newFieldValue.getWriteAccess().contains( hash ) ) // move from read to write
            {
                readToWrite.add( hash );
            }
            else if( !newFieldValue.getReadAccess().contains( hash ) )
            {
                readRemoved.add( hash );
            }
        }

        for( Hash hash : oldFieldValue.getWriteAccess() )
        {
            if( newFieldValue.getReadAccess().contains( hash ) ) // move from write to read
            {
                writeToRead.add( hash );
            }
            else if( !newFieldValue.getWriteAccess().contains( hash ) )
            {
                writeRemoved.add( hash );
            }
        }

        // A hash found in either old list is skipped here, because its change was already recorded
        // above as a move, or it did not change.
        for( Hash hash : newFieldValue.getReadAccess() )
        {
            if( !oldFieldValue.getReadAccess().contains( hash ) && !oldFieldValue.getWriteAccess().contains( hash ) )
            {
                readAdded.add( hash );
            }
        }

        for( Hash hash : newFieldValue.getWriteAccess() )
        {
            if( !oldFieldValue.getReadAccess().contains( hash ) && !oldFieldValue.getWriteAccess().contains( hash ) )
            {
                writeAdded.add( hash );
            }
        }

        // Messages are collected in a HashSet, so identical texts collapse into one entry and
        // their order in the output is unspecified; numOfChanges counts distinct texts.
        Set<String> allChanges = new HashSet<>();
        readAdded.forEach(( accessHash ) -> allChanges.add( Tickets.MSG.getMsg( "additionalAccess.fieldchange.addRead", name( accessHash ) ) ) );
        writeAdded.forEach( ( accessHash ) -> allChanges.add( Tickets.MSG.getMsg( "additionalAccess.fieldchange.addWrite", name( accessHash ) ) ) );
        readRemoved.forEach( ( accessHash ) -> allChanges.add( Tickets.MSG.getMsg( "additionalAccess.fieldchange.removeRead", name( accessHash ) ) ) );
        writeRemoved.forEach( ( accessHash ) -> allChanges.add( Tickets.MSG.getMsg( "additionalAccess.fieldchange.removeWrite", name( accessHash ) ) ) );
        readToWrite.forEach( ( accessHash ) -> allChanges.add( Tickets.MSG.getMsg( "additionalAccess.fieldchange.readToWrite", name( accessHash ) ) ) );
        writeToRead.forEach( ( accessHash ) -> allChanges.add( Tickets.MSG.getMsg( "additionalAccess.fieldchange.writeToRead", name( accessHash ) ) ) );
        int numOfChanges = allChanges.size();
        int alreadyAdded = 0;
        // Room reserved for the trailing summary: its text for the full change count plus one
        // leading space.
        int lengthOfSuffix = Tickets.MSG.getMsg( "additionalAccess.fieldchange.many", numOfChanges ).length() + 1;
        StringBuilder sb = new StringBuilder();
        // Entries are joined with ", " while the text stays within 255 characters; a non-last
        // entry is added only if the reserved summary still fits after it. Example: with 240
        // characters written, a 10-character entry and a 12-character reserve give 240 + 10 + 12 +
        // 2 = 264 > 255, so the summary is appended and the loop stops.
        for( String s : allChanges )
        {
            if( alreadyAdded + 1 == numOfChanges ) // last out
            {
                if( sb.length() + s.length() + 2 <= 255 ) // there is enough space
                {
                    if( sb.length() != 0 )
                    {
                        sb.append( ", " );
                    }
                    sb.append( s );
                }
                else
                {
                    // Only the last entry is left and it does not fit, so the summary reports one
                    // remaining change.
                    sb.append( " " + Tickets.MSG.getMsg( "additionalAccess.fieldchange.many", ( numOfChanges - alreadyAdded ) ) );
                }
            }
            else
            {
                if( sb.length() + s.length() + lengthOfSuffix + 2 > 255 )
                {
                    // The remaining count includes the current entry; for example, 5 changes with
                    // 3 already written report 2.
                    sb.append( " " + Tickets.MSG.getMsg( "additionalAccess.fieldchange.many", ( numOfChanges - alreadyAdded ) ) );
                    break;
                }
                else
                {
                    if( sb.length() != 0 )
                    {
                        sb.append( ", " );
                    }
                    sb.append( s );
                    alreadyAdded++;
                }
            }
        }
        return sb.toString();
    }

    /**
     * User hashes resolve through the user manager, and every other type is looked up as a group;
     * an id with no account or group left gives the localized deleted-user or deleted-group text.
     */
    private String name( Hash hash )
    {
        if( hash.getType() == Type.user )
        {
            UserAccount userAccount = UserManager.getInstance().getUserAccount( hash.getId() );
            if( userAccount == null )
            {
                return Tickets.MSG.getMsg( "deletedUser" );
            }
            return userAccount.getDisplayName();
        }
        else // group
        {
            UserGroupInfo group = UserGroupManager.getInstance().getGroup( hash.getId() );
            if( group == null )
            {
                return Tickets.MSG.getMsg( "deletedGroup" );
            }
            return group.getDisplayName();
        }
    }

    @Override
    public void validate( TicketAdditionalAccessValue value )
    {
        super.validate( value );
        BasicFieldValidation.throwIfNull( value );
    }
}
