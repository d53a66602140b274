package com.inet.helpdesk.shared.rpc;

import java.io.InputStream;

import com.inet.shared.http.upload.AttachmentType;

/**
 * A file sent with a request: its data, read only when needed, with its name, its time of change and
 * how it is used.
 */
public class LargeContent {

    /**
     * Gives the data of a {@link LargeContent}.
     */
    public interface InputStreamProvider {

        /**
         * @return a new stream over the data, null if it can not be opened
         */
        InputStream getStream();

        /**
         * @return the size of the data in bytes
         */
        long getSize();
    }

    private final InputStreamProvider provider;

    private AttachmentType            contentType = AttachmentType.Attachment;

    private long                      lastModified;

    private String                    name;

    /**
     * Creates the content over its data.
     * @param provider gives the data
     */
    public LargeContent( InputStreamProvider provider ) {
        this.provider = provider;
    }

    /**
     * @return a new stream over the data, null if it can not be opened
     */
    public InputStream getStream() {
        return provider.getStream();
    }

    /**
     * @return the size of the data in bytes
     */
    public long getSize() {
        return provider.getSize();
    }

    /**
     * @return how the file is used
     */
    public AttachmentType getContentType() {
        return contentType;
    }

    /**
     * @param contentType how the file is used
     */
    public void setContentType( AttachmentType contentType ) {
        this.contentType = contentType;
    }

    /**
     * @return the time of the last change in milliseconds
     */
    public long getLastModified() {
        return lastModified;
    }

    /**
     * @param lastModified the time of the last change in milliseconds
     */
    public void setLastModified( long lastModified ) {
        this.lastModified = lastModified;
    }

    /**
     * @return the file name
     */
    public String getName() {
        return name;
    }

    /**
     * @param name the file name
     */
    public void setName( String name ) {
        this.name = name;
    }
}
