/*
 * Stand-in for the host framework's LogLevelsDefaults: the default log level of each logger, by
 * logger name, as it is stored (JSON) in the log levels setting.
 */
package com.inet.logging;

import java.util.HashMap;

/**
 * The default log levels by logger name; a plug-in adds its own loggers before storing it.
 */
public class LogLevelsDefaults extends HashMap<String, Integer> {

    private static final long serialVersionUID = 1L;
}
