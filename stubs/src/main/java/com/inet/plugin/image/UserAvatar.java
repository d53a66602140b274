/*
 * Stand-in for the host framework's UserAvatar: the round picture of a user, drawn from the
 * initials of the user's name on a colour taken from the user's id (or name), and the key under
 * which the user manager keeps a user's own picture.
 */
package com.inet.plugin.image;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;

import javax.imageio.ImageIO;

import com.inet.id.GUID;
import com.inet.usersandgroups.api.user.BinaryDataKey;
import com.inet.usersandgroups.api.user.UserAccount;
import com.inet.usersandgroups.api.user.UserManager;

/**
 * The pictures of users.
 */
public class UserAvatar {

    /** The key of the picture of a user in the binary data of the user manager. */
    public static final BinaryDataKey BINARYKEY_USERAVATAR = new BinaryDataKey( "useravatar" );

    /**
     * Draws the round picture of a user: the initials of the display name on a colour taken from the
     * id; "?" for an unknown user.
     * @param accountID the user, may be null
     * @param size the width and height in pixels
     * @return the picture as PNG
     */
    public static byte[] getCircleAvatar( GUID accountID, int size ) {
        UserAccount account = accountID == null ? null : UserManager.getInstance().getUserAccount( accountID );
        String name = account == null ? null : account.getDisplayName();
        return draw( name, accountID == null ? 0 : accountID.toString().hashCode(), size );
    }

    /**
     * Draws the round picture for a name that has no account yet: its initials on a colour taken
     * from the name.
     * @param displayName the name, may be null
     * @param size the width and height in pixels
     * @return the picture as PNG
     */
    public static byte[] getGeneratedCircleAvatar( String displayName, int size ) {
        return draw( displayName, displayName == null ? 0 : displayName.hashCode(), size );
    }

    private static byte[] draw( String name, int hash, int size ) {
        BufferedImage image = new BufferedImage( size, size, BufferedImage.TYPE_INT_ARGB );
        Graphics2D g = image.createGraphics();
        try {
            g.setRenderingHint( RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON );
            g.setColor( Color.getHSBColor( ( hash & 0xFF ) / 255f, 0.5f, 0.7f ) );
            g.fillOval( 0, 0, size, size );
            String initials = initials( name );
            g.setColor( Color.WHITE );
            g.setFont( new Font( Font.SANS_SERIF, Font.BOLD, Math.max( 1, size * 2 / 5 ) ) );
            FontMetrics metrics = g.getFontMetrics();
            g.drawString( initials, ( size - metrics.stringWidth( initials ) ) / 2, ( size - metrics.getHeight() ) / 2 + metrics.getAscent() );
        } finally {
            g.dispose();
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            ImageIO.write( image, "png", out );
        } catch( IOException e ) {
            throw new UncheckedIOException( e );
        }
        return out.toByteArray();
    }

    private static String initials( String name ) {
        if( name == null || name.trim().isEmpty() ) {
            return "?";
        }
        StringBuilder initials = new StringBuilder();
        for( String part : name.trim().split( "\\s+" ) ) {
            if( initials.length() < 2 ) {
                initials.appendCodePoint( Character.toUpperCase( part.codePointAt( 0 ) ) );
            }
        }
        return initials.toString();
    }
}
