/*
 * Stand-in for the host framework's Executable: a block of code that the plug-in manager runs.
 */
package com.inet.plugin;

/**
 * A block of code run by {@link ServerPluginManager#runIfPluginLoaded(String, Executable)}.
 */
@FunctionalInterface
public interface Executable {

    /**
     * Runs the block.
     */
    void execute();
}
