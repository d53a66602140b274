package com.inet.helpdesk.config;

import com.inet.annotations.JsonData;
import com.inet.config.structure.model.AbstractIconConfigProperty;
import com.inet.helpdesk.core.HDLogger;
import com.inet.helpdesk.core.data.ImagesConnector;
import com.inet.helpdesk.core.utils.TicketValuesImageResolver;
import com.inet.lib.json.Json;
import com.inet.lib.util.StringFunctions;
import com.inet.plugin.ServerPluginManager;
import com.inet.plugin.image.ImageScaler;

import java.io.InputStream;
import java.lang.reflect.Type;
import java.net.URL;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

/**
 * Stores icons for 16, 24, 32, 48 and 64 pixel sizes for values of ticket fields. The icons itself are loaded in client
 * through intermediate requests. The icons will be appended to the {@link #VALUE_MAP_KEY} field.
 *
 */
@JsonData
public class TicketValueIconConfigProperty extends AbstractIconConfigProperty
{
    /**
     * Sizes of the previously scaled uploaded icons.
     */
    public final static int[] ICON_SIZES = new int[]{16, 24, 32, 48, 64};

    /**
     * The method name to request ticket value icons
     */
    private final static String ICON_LOADER_METHOD_NAME = "getScaledTicketValueIcon";

    /**
     * The key of the config field used to store the icon locations for all ticket value icons
     */
    private static final String VALUE_MAP_KEY = "TicketValueIcons";

    // predefined additional values which will be added in the client-component request
    private List<String> additionalRequestedProperties = Arrays.asList("id", "typeId");

    // typeId used to determine the ValueConnector for the ticket value.
    private int typeId;

    /**
     * Creates a new instance that loads the given ticket value icons property as required.
     *
     * @param sortid the sort
     * @param label the label for the config
     * @param typeId the id of the ticket value icons
     */
    public TicketValueIconConfigProperty(int sortid, String label, int typeId)
    {
        // All ticket value icons share the single config key VALUE_MAP_KEY.
        super( sortid, VALUE_MAP_KEY, label, ICON_LOADER_METHOD_NAME, ICON_SIZES );
        this.typeId = typeId;
    }

    /**
     * Stores the icon descriptions under the given relative path. The ui data object gets replaced with the relative
     * path prior to config storage.
     *
     * @param serializedImageData the serialized list of image descriptions.
     * @param typeId the typeId of the ticket value
     * @param id the id of the ticket value
     * @param oldRelativePath the former relative path, might be null
     * @return the new relative path to replace the ui data object in config, an empty string if all of the icons got
     *         removed, or null if nothing has to be replaced
     */
    @SuppressFBWarnings(value = "URLCONNECTION_SSRF_FD", justification = "The path is relative and we've already made sure it can contain no traversals")
    public static String storeIcons( List<String> serializedImageData, int typeId, int id, String oldRelativePath )
    {
        // the given imageData array only holds the data for one element.
        if( serializedImageData == null )
        {
            return null;
        }
        // Consumes the head entry, so the list must not be empty. Each call handles one ticket
        // value, in the order of getSerializedImageData.
        String imageData = serializedImageData.remove( 0 );
        if( imageData == null )
        {
            // do not replace anything, wrong offset or no data
            return null;
        }
        // For example, typeId 2 and id 5 give "data/2/5".
        String relativePath = "data/" + typeId + "/" + id;
        boolean pathHasChanged = !relativePath.equals( oldRelativePath );
        HashMap<Integer, UploadedIconDescription> iconMap =
                (HashMap<Integer, UploadedIconDescription>)new Json().fromJson( imageData, HashMap.class,
                                                                                new Type[]{Integer.class,
                                                                                          UploadedIconDescription.class} );

        // Check if the id of the element was changed on the client. If so, copy the current icons to the new
        // location instead of resubmitting them through the map
        if( pathHasChanged && oldRelativePath != null && oldRelativePath.startsWith( "data/" + typeId + "/" ) )
        {
            // The id changed within the same typeId, so existing icons move with it instead of
            // being resent. If nothing new was uploaded, the new path is the whole result.
            TicketValuesImageResolver.getInstance().copyIcons( oldRelativePath, relativePath );
            if( iconMap == null || iconMap.isEmpty() )
            {
                // icons were only copied. Keep the old from data.
                return relativePath;
            }
        }
        if( iconMap != null && !iconMap.isEmpty() )
        {
            // On an unchanged path without a new 16px icon, the 16px size is rebuilt from the
            // stored icon so it stays present. A failure is only logged and the other sizes are
            // still stored.
            if( !pathHasChanged && !StringFunctions.isEmpty( oldRelativePath ) && iconMap.get( 16 ) == null )
            {
                ImagesConnector imagesConnector = ServerPluginManager.getInstance().getSingleInstance(
                                                                                                                        ImagesConnector.class );
                URL imageURL = imagesConnector.resolveImageURL( oldRelativePath, 16 );
                if( imageURL != null )
                {
                    try( InputStream in = imageURL.openStream() ) {
                        ImageScaler.ImageScalerResult result = ImageScaler.scale( in, 16 );
                        String imgData = "data:image/png;base64,"
                                         + Base64.getEncoder().encodeToString( result.getImageData() );
                        TicketValuesImageResolver.getInstance().storeIcon( relativePath, imgData, 16 );
                    } catch( Throwable t ) {
                        HDLogger.error( t );
                    }
                }
            }
            for( Map.Entry<Integer, UploadedIconDescription> iconEntry : iconMap.entrySet() )
            {
                // Empty data for a size removes that size.
                if( !StringFunctions.isEmpty( iconEntry.getValue().getData() ) )
                {
                    TicketValuesImageResolver.getInstance().storeIcon( relativePath, iconEntry.getValue().getData(),
                                                                       iconEntry.getKey() );
                }
                else
                {
                    TicketValuesImageResolver.getInstance().removeIcon( relativePath, iconEntry.getKey() );
                }
            }
            List<Integer> availableSizes = TicketValuesImageResolver.getInstance().getAvailableSizes( relativePath );
            // Returns "" when all icons were removed from an existing path, and null when there
            // was none before.
            if( availableSizes.isEmpty() )
            {
                if( !StringFunctions.isEmpty( oldRelativePath ) )
                {
                    // new icons to replace the data in the relative path got properly stored but the no icons remain
                    return "";
                }
                return null;
            }
            else if( pathHasChanged )
            {
                // new icons to replace the data in the relative path got properly stored
                return relativePath;
            }
        }
        // nothing to replace
        return null;
    }

    /**
     * Returns the field of the valueMap referring to images. Removes the given field from the map to avoid replacement
     * on the client if not required. Each call of the method will remove the property from the map.
     *
     * @param element the valueMap of a ValueConnector
     * @return the valueMap containing the data of uploaded scaled icons
     */
    private static String getSerializedImageProperty( Map<String, String> element )
    {
        if( element == null )
        {
            return null;
        }
        // Removing the key keeps it out of the map sent back, and a second call returns null.
        return element.remove( VALUE_MAP_KEY );
    }

    /**
     * Prepares the field which holds the uploaded icons in the valueMap prior to serialization on save.
     *
     * @param valueMap the valueMap of any ValueConnector
     */
    public static void prepareConfigValueMapForIcons( Map<String, String> valueMap )
    {
        valueMap.put( VALUE_MAP_KEY, getEntryValue() );
    }

    /**
     * Use this method on list of TicketValues's valueMap's to extract all imageData of all the
     * ticket values.
     *
     * @param valueMapsFromClient the link field contents of the initial value list
     * @return a list with the serialized image data as string prepared for
     *         {@link #storeIcons(List, int, int, String)}.
     */
    public static List<String> getSerializedImageData( List<Map<String, String>> valueMapsFromClient )
    {
        List<String> serializedImageData = new LinkedList<>();
        // Adds one entry per value map, null where the map or key is missing. Order is preserved
        // so the entries line up with the storeIcons calls.
        valueMapsFromClient.forEach( element -> serializedImageData.add( getSerializedImageProperty( element ) ) );
        return serializedImageData;
    }

}
