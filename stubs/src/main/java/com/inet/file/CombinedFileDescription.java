/*
 * Stand-in for the host framework's CombinedFileDescription: registered in the
 * ServerPluginManager, it adds a combined file under a file name to a web application of a
 * plug-in; several descriptions of one name are joined in the order of their priority.
 */
package com.inet.file;

/**
 * A combined file for a web application.
 */
public class CombinedFileDescription {

    private final String                   pluginId;

    private final int                      priority;

    private final String                   fileName;

    private final FileCombiner.CombinedFile file;

    /**
     * Describes a combined file with the default priority 100.
     * @param pluginId the plug-in whose web application loads the file
     * @param fileName the name of the file
     * @param file the content
     */
    public CombinedFileDescription( String pluginId, String fileName, FileCombiner.CombinedFile file ) {
        this( pluginId, 100, fileName, file );
    }

    /**
     * @param pluginId the plug-in whose web application loads the file
     * @param priority the position among the descriptions of the same name, the higher the earlier
     * @param fileName the name of the file
     * @param file the content
     */
    public CombinedFileDescription( String pluginId, int priority, String fileName, FileCombiner.CombinedFile file ) {
        this.pluginId = pluginId;
        this.priority = priority;
        this.fileName = fileName;
        this.file = file;
    }

    /**
     * @return the plug-in whose web application loads the file
     */
    public String getPluginId() {
        return pluginId;
    }

    /**
     * @return the position among the descriptions of the same name, the higher the earlier
     */
    public int getPriority() {
        return priority;
    }

    /**
     * @return the name of the file
     */
    public String getFileName() {
        return fileName;
    }

    /**
     * @return the content
     */
    public FileCombiner.CombinedFile getFile() {
        return file;
    }
}
