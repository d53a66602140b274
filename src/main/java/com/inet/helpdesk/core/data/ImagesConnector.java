package com.inet.helpdesk.core.data;

import java.net.URL;

/**
 * Gives the images of the server: the bundled images, the icons of the ticket values, the mime
 * type, device type and field type icons. Each returns null if it has no image.
 */
public interface ImagesConnector
{
    /**
     * @param path the path of a bundled image (relative to the image folder) or of stored icons
     *            ("data/&lt;type id&gt;/&lt;id&gt;")
     * @param size the size in pixels
     * @return the image
     */
    URL resolveImageURL( String path, int size );

    /**
     * @param typeID the type of the value, for example 2 for a priority
     * @param key the key of the value, for example its id
     * @param size the size in pixels
     * @return the icon of the value
     */
    URL getDataImage( int typeID, String key, int size );

    /**
     * @param mimeType a mime type, for example "application/pdf"
     * @param size the size in pixels
     * @return the icon of the mime type
     */
    URL getMimetypeImage( String mimeType, int size );

    /**
     * @param fileName a file name whose extension gives the mime type
     * @param size the size in pixels
     * @return the icon of the mime type
     */
    URL getMimetypeImageByFileName( String fileName, int size );

    /**
     * @param deviceTypeID the id of a device type
     * @param size the size in pixels
     * @return the icon of the device type
     */
    URL getDeviceTypeImage( int deviceTypeID, int size );

    /**
     * @param fieldType the name of a field type
     * @param size the size in pixels
     * @return the icon of the field type
     */
    URL getFieldTypeImage( String fieldType, int size );
}
