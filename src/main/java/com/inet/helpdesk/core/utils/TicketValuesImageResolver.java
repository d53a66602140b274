/*
 * Stores, lists, copies and removes PNG icons under the application image directory. Each icon
 * folder is given by a relative path and holds one file per pixel size, named like 32.png. Listing
 * and resolving both get the available sizes by cutting the four-character .png suffix from each
 * matched name and parsing the rest as an integer. resolveDataImage returns an exact-size file
 * unchanged as a base64 data URL; otherwise it picks a source size by a four-step preference and
 * lets ImageScaler produce the target size. The methods share no state besides the single
 * INSTANCE.
 */
package com.inet.helpdesk.core.utils;

import com.inet.helpdesk.config.AppDataLocation;
import com.inet.helpdesk.core.HDLogger;
import com.inet.lib.util.IOFunctions;
import com.inet.persistence.PersistenceEntry;
import com.inet.plugin.image.ImageScaler;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

public class TicketValuesImageResolver
{

    public static final TicketValuesImageResolver INSTANCE = new TicketValuesImageResolver();

    private TicketValuesImageResolver()
    {
    }

    public static TicketValuesImageResolver getInstance()
    {
        return INSTANCE;
    }

    public List<Integer> getAvailableSizes( String relativePath )
    {
        try
        {
            PersistenceEntry entryFolder = AppDataLocation.getImageDirectory().resolve( relativePath );
            if( !entryFolder.exists() )
            {
                return Collections.emptyList();
            }
            // Entry names become sizes, so "48.png" gives 48. A stem that is not a number makes
            // Integer.valueOf throw NumberFormatException, a subclass of IllegalArgumentException,
            // so that case also ends in the empty list below.
            return entryFolder.walk( "*.png" ).map( e -> e.getName().substring( 0, e.getName().length() - 4 ) )
                              .map( Integer::valueOf ).sorted().collect( Collectors.toList() );
        }
        catch( IllegalArgumentException iae )
        {
            // the relative path could not be resolved
            HDLogger.debug( iae );
            return Collections.emptyList();
        }
    }

    /**
     * Resolve data image URI for the given path and size
     *
     * @param relativePath the relative path of the image folder
     * @param targetSize the desired icon size
     * @return an URL with an image as data url. If the image is scaled, the URL has a hash tag at the end.
     */
    public URL resolveDataImage( String relativePath, int targetSize )
    {
        try
        {
            PersistenceEntry entryFolder = AppDataLocation.getImageDirectory().resolve( relativePath );
            if( !entryFolder.exists() )
            {
                // A missing folder yields null rather than an empty result, so callers must check
                // for null.
                return null;
            }

            PersistenceEntry entry = entryFolder.resolve( targetSize + ".png" );
            // An exact-size file is returned as read, without the #scaled fragment. If reading it
            // fails, the error is logged and the size search below runs instead.
            if( entry.exists() )
            {
                try (InputStream in = entry.getInputStream())
                {
                    return new URL( "data:image/png;base64," + Base64.getEncoder().encodeToString( IOFunctions.readBytes( in ) ) );
                }
                catch( Throwable t )
                {
                    HDLogger.error( t );
                }
            }

            // The sizes are sorted ascending, so each findFirst below returns the smallest match.
            List<Integer> availableSizes = entryFolder.walk( "*.png" ).map( e -> e.getName().substring( 0, e.getName().length() - 4 ) )
                                                      .map( Integer::valueOf ).sorted().collect( Collectors.toList() );
            // Worked example for target 16: sizes [24, 48, 64] give 64 in step 1, because 64/16 =
            // 4 is a power of 2 while 48/16 = 3 is not. Sizes [24, 48] give 48 in step 2, [20, 24]
            // give 20 in step 3, and [8, 12] give 12 in step 4, which sorts descending to take the
            // largest smaller size.
            Integer sourceSize = null;
            //1. get the smallest icon whose size is the target size multiplied by a power of 2
            Optional<Integer> firstMultiple =
                availableSizes.stream().filter( s -> s.doubleValue() % targetSize != 0 ? false
                                : Math.log( s.doubleValue() / targetSize ) / Math.log( 2 ) == (int)( Math.log( s.doubleValue() / targetSize ) / Math.log( 2 ) ) ).findFirst();
            if( firstMultiple.isPresent() )
            {
                sourceSize = firstMultiple.get();
            }

            //2. get the smallest icon whose size is a multiple of the target size
            if( sourceSize == null )
            {
                firstMultiple = availableSizes.stream().filter( s -> s.doubleValue() % targetSize == 0 ).findFirst();
                if( firstMultiple.isPresent() )
                {
                    sourceSize = firstMultiple.get();
                }
            }

            //3. get the first icon which is greater than or equal to the target size
            if( sourceSize == null )
            {
                firstMultiple = availableSizes.stream().filter( s -> s >= targetSize ).findFirst();
                if( firstMultiple.isPresent() )
                {
                    sourceSize = firstMultiple.get();
                }
            }

            //4. get the biggest icon which is lower than the target size 
            if( sourceSize == null )
            {
                firstMultiple =
                    availableSizes.stream().sorted( ( a, b ) -> b.compareTo( a ) ).filter( s -> s < targetSize ).findFirst();
                if( firstMultiple.isPresent() )
                {
                    sourceSize = firstMultiple.get();
                }
            }

            // Every size is either at least or below the target, so step 3 or step 4 always
            // matches unless the list is empty.
            if( sourceSize == null )
            {
                return null;
            }

            PersistenceEntry sourceEntry = entryFolder.resolve( sourceSize + ".png" );
            try (InputStream inputStream = sourceEntry.getInputStream())
            {
                // When the scaler reports that it resized the image, the #scaled fragment is
                // appended so callers can tell a resized image from a stored original.
                final ImageScaler.ImageScalerResult result = ImageScaler.scale( inputStream, targetSize );
                return new URL( "data:image/png;base64," + Base64.getEncoder().encodeToString( result.getImageData() ) +
                    ( result.isScaled() ? "#scaled" : "" ) );
            }
            catch( Throwable t )
            {
                HDLogger.error( t );
            }
            return null;
        }
        catch( IllegalArgumentException iae )
        {
            // the relative path could not be resolved
            HDLogger.debug( iae );
            return null;
        }
    }

    @SuppressFBWarnings(
                    value = { "URLCONNECTION_SSRF_FD" },
                    justification = "Valid image data will be stored in a defined local folder. The relative path is provided by code. No user input available here." )
    public void storeIcon( String relativePath, String base64ImageData, int size )
    {
        try
        {
            // The image argument is parsed and opened as a URL, and whatever it streams is copied
            // byte for byte into <size>.png. Any failure, including a malformed URL, is logged and
            // not rethrown.
            URL iconUrl = new URL( base64ImageData );
            PersistenceEntry entryFolder = AppDataLocation.getImageDirectory().resolve( relativePath );
            PersistenceEntry imageFile = entryFolder.resolve( size + ".png" );
            try (InputStream in = iconUrl.openStream();
                 OutputStream out = imageFile.getOutputStream())
            {
                IOFunctions.copyData( in, out );
            }
        }
        catch( Throwable t )
        {
            HDLogger.error( t );
        }
    }

    public void removeIcon( String relativePath, int size )
    {
        PersistenceEntry entryFolder = AppDataLocation.getImageDirectory().resolve( relativePath );
        PersistenceEntry imageFile = entryFolder.resolve( size + ".png" );
        // Deletes only this one size variant. Unlike the other methods it has no catch, so
        // exceptions reach the caller.
        imageFile.deleteValue();
    }

    public void copyIcons( String oldRelativePath, String relativePath )
    {
        PersistenceEntry oldFolder = AppDataLocation.getImageDirectory().resolve( oldRelativePath );
        PersistenceEntry newFolder = AppDataLocation.getImageDirectory().resolve( relativePath );
        // Each child is copied under the same name into the new folder, and the old folder is left
        // untouched. A failure on one child is logged and the loop goes on with the rest.
        List<PersistenceEntry> children = oldFolder.getChildren();
        for( PersistenceEntry child : children )
        {
            PersistenceEntry targetChild = newFolder.resolve( child.getName() );
            try (InputStream in = child.getInputStream();
                 OutputStream out = targetChild.getOutputStream())
            {
                IOFunctions.copyData( in, out );
            }
            catch( Throwable t )
            {
                HDLogger.error( t );
            }
        }
    }
}
