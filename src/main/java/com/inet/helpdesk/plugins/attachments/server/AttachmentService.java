package com.inet.helpdesk.plugins.attachments.server;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.DigestInputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLIntegrityConstraintViolationException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.data.ConnectionFactory;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentFileRow;
import com.inet.helpdesk.plugins.attachments.server.model.AttachmentRow;
import com.inet.helpdesk.plugins.attachments.shared.AttachmentOwnerType;
import com.inet.helpdesk.plugins.attachments.shared.model.AttachmentKey;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.ServerPluginManager;

/**
 * Stores attachments: one row per attachment in tblAttachments, and the content once per checksum
 * and length as a file below {@link AppDataLocation#getAttachmentDirectory()}, listed in
 * tblAttachmentFiles. A file is deleted with the last attachment that uses it.
 */
public class AttachmentService {

    private static final String COLUMNS        = "a.OwnerType, a.OwnerID, a.StepID, a.FileName, a.AdditionalID, a.Checksum, a.FileLength, a.LastModified, a.Embedded";

    private static final int    MAX_IDS_IN_SQL = 500;

    private final Object        writeLock      = new Object();

    /**
     * Returns the attachments of owners with their files.
     * @param type what the owners are
     * @param ownerIds the owners
     * @return the attachments, sorted by owner, step and file name, each with its file (null if the
     *         file row is missing)
     * @throws SQLException if reading fails
     */
    public Map<AttachmentRow, AttachmentFileRow> getFullAttachmentDataFor( AttachmentOwnerType type, List<Integer> ownerIds ) throws SQLException {
        Map<AttachmentRow, AttachmentFileRow> result = new LinkedHashMap<>();
        try( Connection con = getConnection() ) {
            for( int from = 0; from < ownerIds.size(); from += MAX_IDS_IN_SQL ) {
                List<Integer> ids = ownerIds.subList( from, Math.min( ownerIds.size(), from + MAX_IDS_IN_SQL ) );
                String sql = "SELECT " + COLUMNS + ", f.FilePath FROM tblAttachments a LEFT JOIN tblAttachmentFiles f"
                                + " ON f.Checksum = a.Checksum AND f.FileLength = a.FileLength WHERE a.OwnerType = ? AND a.OwnerID IN ("
                                + String.join( ",", Collections.nCopies( ids.size(), "?" ) ) + ") ORDER BY a.OwnerID, a.StepID, a.FileName";
                try( PreparedStatement st = con.prepareStatement( sql ) ) {
                    st.setInt( 1, type.getId() );
                    for( int i = 0; i < ids.size(); i++ ) {
                        st.setInt( i + 2, ids.get( i ).intValue() );
                    }
                    try( ResultSet rs = st.executeQuery() ) {
                        while( rs.next() ) {
                            AttachmentRow row = readRow( rs );
                            String filePath = rs.getString( "FilePath" );
                            result.put( row, filePath == null ? null : new AttachmentFileRow( row.getChecksum(), row.getFileLength(), filePath ) );
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * @param key names the attachment
     * @return the attachment, null if there is none with this key
     * @throws SQLException if reading fails
     */
    public AttachmentRow getAttachment( AttachmentKey key ) throws SQLException {
        try( Connection con = getConnection() ) {
            return getAttachment( con, key );
        }
    }

    /**
     * @param checksum the checksum of the content
     * @param fileLength the length of the content
     * @return the stored file with this content, null if there is none
     * @throws SQLException if reading fails
     */
    public AttachmentFileRow getAttachmentFile( String checksum, long fileLength ) throws SQLException {
        try( Connection con = getConnection(); PreparedStatement st = con.prepareStatement(
                        "SELECT FilePath FROM tblAttachmentFiles WHERE Checksum = ? AND FileLength = ?" ) ) {
            st.setString( 1, checksum );
            st.setLong( 2, fileLength );
            try( ResultSet rs = st.executeQuery() ) {
                return rs.next() ? new AttachmentFileRow( checksum, fileLength, rs.getString( 1 ) ) : null;
            }
        }
    }

    /**
     * @param type what the owner is
     * @param ownerId the owner
     * @param stepId the step, -1 for owners without steps
     * @return the file names of the attachments of the step, sorted
     * @throws SQLException if reading fails
     */
    public List<String> getFileNamesFromAttachments( AttachmentOwnerType type, int ownerId, int stepId ) throws SQLException {
        List<String> names = new ArrayList<>();
        try( Connection con = getConnection(); PreparedStatement st = con.prepareStatement(
                        "SELECT FileName FROM tblAttachments WHERE OwnerType = ? AND OwnerID = ? AND StepID = ? ORDER BY FileName" ) ) {
            st.setInt( 1, type.getId() );
            st.setInt( 2, ownerId );
            st.setInt( 3, stepId );
            try( ResultSet rs = st.executeQuery() ) {
                while( rs.next() ) {
                    names.add( rs.getString( 1 ) );
                }
            }
        }
        return names;
    }

    /**
     * Deletes an attachment, and its file when no other attachment uses it. Nothing happens if there
     * is no such attachment.
     * @param type what the owner is
     * @param ownerId the owner
     * @param stepId the step, -1 for owners without steps
     * @param fileName the file name
     * @throws IOException if the database or the file can not be changed
     */
    public void deleteAttachment( AttachmentOwnerType type, int ownerId, int stepId, String fileName ) throws IOException {
        try( Connection con = getConnection() ) {
            synchronized( writeLock ) {
                deleteAttachment( con, new AttachmentKey( type, ownerId, stepId, fileName ) );
            }
        } catch( SQLException e ) {
            throw new IOException( e );
        }
    }

    /**
     * Stores an attachment. An attachment with the same key is replaced.
     * @param key names the attachment
     * @param additionalId a further id of the owner, -1 if none
     * @param lastModified the time of the last change in milliseconds
     * @param embedded whether it is an image shown inside the owner's HTML text
     * @param content the content, read to its end and closed
     * @return the stored attachment
     * @throws IOException if the content can not be read or stored
     * @throws SQLException if the database can not be changed
     */
    public AttachmentRow addAttachment( AttachmentKey key, int additionalId, long lastModified, boolean embedded, InputStream content )
                    throws IOException, SQLException {
        Path temp = Files.createTempFile( "attachment", ".tmp" );
        try {
            MessageDigest digest = newDigest();
            long length;
            try( InputStream in = new DigestInputStream( content, digest ); OutputStream out = Files.newOutputStream( temp ) ) {
                length = in.transferTo( out );
            }
            AttachmentRow row = new AttachmentRow( key, additionalId, HexFormat.of().formatHex( digest.digest() ), length, lastModified, embedded );
            try( Connection con = getConnection() ) {
                synchronized( writeLock ) {
                    deleteAttachment( con, key );
                    storeFile( con, row, temp );
                    insertRow( con, row );
                }
            }
            return row;
        } finally {
            Files.deleteIfExists( temp );
        }
    }

    /**
     * Copies attachments to another owner; the copies share the stored files. A copy replaces an
     * attachment of the target with the same name, a key without attachment is skipped.
     * @param con the connection to use, not closed
     * @param keys the attachments to copy
     * @param type what the target owner is
     * @param ownerId the target owner
     * @param stepId the target step
     * @param additionalId a further id of the target owner, -1 if none; null keeps the sources' ids
     * @return the copies, in the order of the keys
     * @throws SQLException if the database can not be changed
     */
    List<AttachmentRow> duplicate( Connection con, List<AttachmentKey> keys, AttachmentOwnerType type, int ownerId, int stepId,
                                   Integer additionalId ) throws SQLException {
        List<AttachmentRow> copies = new ArrayList<>();
        synchronized( writeLock ) {
            for( AttachmentKey key : keys ) {
                AttachmentRow source = getAttachment( con, key );
                if( source == null ) {
                    continue;
                }
                AttachmentRow copy = new AttachmentRow( new AttachmentKey( type, ownerId, stepId, key.getFileName() ),
                                                        additionalId == null ? source.getAdditionalId() : additionalId.intValue(), source.getChecksum(),
                                                        source.getFileLength(), source.getLastModified(), source.isEmbedded() );
                if( !copy.getAttachmentKey().equals( key ) ) {
                    deleteAttachment( con, copy.getAttachmentKey() );
                    insertRow( con, copy );
                }
                copies.add( copy );
            }
        }
        return copies;
    }

    /**
     * @param con the connection to use, not closed
     * @param type what the owner is
     * @param ownerId the owner
     * @param stepId the step
     * @return the keys of the attachments of the step
     * @throws SQLException if reading fails
     */
    List<AttachmentKey> getKeys( Connection con, AttachmentOwnerType type, int ownerId, int stepId ) throws SQLException {
        List<AttachmentKey> keys = new ArrayList<>();
        try( PreparedStatement st = con.prepareStatement(
                        "SELECT FileName FROM tblAttachments WHERE OwnerType = ? AND OwnerID = ? AND StepID = ? ORDER BY FileName" ) ) {
            st.setInt( 1, type.getId() );
            st.setInt( 2, ownerId );
            st.setInt( 3, stepId );
            try( ResultSet rs = st.executeQuery() ) {
                while( rs.next() ) {
                    keys.add( new AttachmentKey( type, ownerId, stepId, rs.getString( 1 ) ) );
                }
            }
        }
        return keys;
    }

    /**
     * Opens the content of an attachment.
     * @param row the attachment
     * @return the content
     * @throws IOException if the stored file is missing or can not be read
     * @throws SQLException if reading the database fails
     */
    public InputStream getContent( AttachmentRow row ) throws IOException, SQLException {
        AttachmentFileRow file = getAttachmentFile( row.getChecksum(), row.getFileLength() );
        PersistenceEntry entry = file == null ? null : AppDataLocation.getAttachmentFile( file.getFilePath() );
        if( entry == null ) {
            throw new IOException( "The stored file of the attachment " + row.getAttachmentKey() + " is missing" );
        }
        return entry.getInputStream();
    }

    /**
     * @return a connection to the HelpDesk database
     * @throws SQLException if none can be made
     */
    Connection getConnection() throws SQLException {
        return ServerPluginManager.getInstance().getSingleInstance( ConnectionFactory.class ).getConnection();
    }

    private static AttachmentRow getAttachment( Connection con, AttachmentKey key ) throws SQLException {
        try( PreparedStatement st = con.prepareStatement( "SELECT " + COLUMNS
                        + " FROM tblAttachments a WHERE a.OwnerType = ? AND a.OwnerID = ? AND a.StepID = ? AND a.FileName = ?" ) ) {
            st.setInt( 1, key.getType().getId() );
            st.setInt( 2, key.getOwnerId() );
            st.setInt( 3, key.getStepId() );
            st.setString( 4, key.getFileName() );
            try( ResultSet rs = st.executeQuery() ) {
                return rs.next() ? readRow( rs ) : null;
            }
        }
    }

    private static AttachmentRow readRow( ResultSet rs ) throws SQLException {
        AttachmentKey key = new AttachmentKey( AttachmentOwnerType.getTypeForId( rs.getInt( "OwnerType" ) ), rs.getInt( "OwnerID" ), rs.getInt( "StepID" ),
                                               rs.getString( "FileName" ) );
        return new AttachmentRow( key, rs.getInt( "AdditionalID" ), rs.getString( "Checksum" ), rs.getLong( "FileLength" ), rs.getLong( "LastModified" ),
                                  rs.getBoolean( "Embedded" ) );
    }

    private static void insertRow( Connection con, AttachmentRow row ) throws SQLException {
        try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblAttachments (OwnerType, OwnerID, StepID, FileName, AdditionalID, Checksum,"
                        + " FileLength, LastModified, Embedded) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)" ) ) {
            st.setInt( 1, row.getType().getId() );
            st.setInt( 2, row.getOwnerId() );
            st.setInt( 3, row.getStepId() );
            st.setString( 4, row.getFileName() );
            st.setInt( 5, row.getAdditionalId() );
            st.setString( 6, row.getChecksum() );
            st.setLong( 7, row.getFileLength() );
            st.setLong( 8, row.getLastModified() );
            st.setBoolean( 9, row.isEmbedded() );
            st.executeUpdate();
        }
    }

    /**
     * Deletes the row of an attachment, and the file it used when no other row uses it.
     */
    private static void deleteAttachment( Connection con, AttachmentKey key ) throws SQLException {
        AttachmentRow row = getAttachment( con, key );
        if( row == null ) {
            return;
        }
        try( PreparedStatement st = con.prepareStatement(
                        "DELETE FROM tblAttachments WHERE OwnerType = ? AND OwnerID = ? AND StepID = ? AND FileName = ?" ) ) {
            st.setInt( 1, key.getType().getId() );
            st.setInt( 2, key.getOwnerId() );
            st.setInt( 3, key.getStepId() );
            st.setString( 4, key.getFileName() );
            st.executeUpdate();
        }
        try( PreparedStatement st = con.prepareStatement( "SELECT COUNT(*) FROM tblAttachments WHERE Checksum = ? AND FileLength = ?" ) ) {
            st.setString( 1, row.getChecksum() );
            st.setLong( 2, row.getFileLength() );
            try( ResultSet rs = st.executeQuery() ) {
                if( rs.next() && rs.getInt( 1 ) > 0 ) {
                    return;
                }
            }
        }
        String path = null;
        try( PreparedStatement st = con.prepareStatement( "SELECT FilePath FROM tblAttachmentFiles WHERE Checksum = ? AND FileLength = ?" ) ) {
            st.setString( 1, row.getChecksum() );
            st.setLong( 2, row.getFileLength() );
            try( ResultSet rs = st.executeQuery() ) {
                path = rs.next() ? rs.getString( 1 ) : null;
            }
        }
        if( path != null ) {
            try( PreparedStatement st = con.prepareStatement( "DELETE FROM tblAttachmentFiles WHERE Checksum = ? AND FileLength = ?" ) ) {
                st.setString( 1, row.getChecksum() );
                st.setLong( 2, row.getFileLength() );
                st.executeUpdate();
            }
            AppDataLocation.getAttachmentDirectory().resolve( path ).deleteValue();
        }
    }

    /**
     * Writes the file of a content and its row, unless they are stored already.
     */
    private static void storeFile( Connection con, AttachmentRow row, Path content ) throws IOException, SQLException {
        String path = filePath( row );
        PersistenceEntry entry = AppDataLocation.getAttachmentDirectory().resolve( path );
        if( !entry.exists() ) {
            try( InputStream in = Files.newInputStream( content ); OutputStream out = entry.getOutputStream() ) {
                IOFunctions.copyData( in, out );
            }
        }
        try( PreparedStatement st = con.prepareStatement( "INSERT INTO tblAttachmentFiles (Checksum, FileLength, FilePath) VALUES (?, ?, ?)" ) ) {
            st.setString( 1, row.getChecksum() );
            st.setLong( 2, row.getFileLength() );
            st.setString( 3, path );
            st.executeUpdate();
        } catch( SQLIntegrityConstraintViolationException e ) {
            // the file is stored already
        }
    }

    /**
     * @return the path of the file of a content below the attachment directory: a folder per the
     *         first two characters of the checksum, then checksum and length
     */
    private static String filePath( AttachmentRow row ) {
        return row.getChecksum().substring( 0, 2 ) + "/" + row.getChecksum() + "-" + row.getFileLength();
    }

    private static MessageDigest newDigest() {
        try {
            return MessageDigest.getInstance( "SHA-256" );
        } catch( NoSuchAlgorithmException e ) {
            throw new IllegalStateException( e );
        }
    }
}
