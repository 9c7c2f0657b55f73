/*
 * Static logging facade: the shorthand methods forward to mainLogger, and each LogI checks
 * tagLevels through LogI.isLoggable before writing to android.util.Log a line built by
 * formatMessage. tagLevels sets a minimum level per tag; tags missing from it are treated as
 * VERBOSE.
 */
package com.nortafen.m2m.internal.log;

import com.nortafen.m2m.internal.network.OkNetworkTask;

import java.util.Date;
import java.util.HashMap;

/**
 * Logging.
 *
 */
public class Log
{
    /**
     * Double-brace initialization creates an anonymous HashMap subclass filled at class load. A
     * message is written when its level is at least the tag's entry; every listed tag is VERBOSE,
     * the lowest level, so all levels pass.
     */
    public static final HashMap<String, Integer> tagLevels = new HashMap<String, Integer>()
    {
        {
            put("inmarket.BLESTATE",            android.util.Log.VERBOSE);
            put("inmarket.M2M",                 android.util.Log.VERBOSE);
			put("SOWRITEST",        			android.util.Log.VERBOSE);
			put("M2M-Network",        			android.util.Log.VERBOSE);
			// Built from the class name to match the "inmarket." plus simple name pattern that
			// classes such as LocationStateIntentService use for TAG.
			put("inmarket." + OkNetworkTask.class.getSimpleName(),        			android.util.Log.VERBOSE);
			put("inmarket.MONITORING",        			android.util.Log.VERBOSE);
			put("inmarket.RANGING",        			android.util.Log.VERBOSE);
			put("inmarket.FERALBEACON",        			android.util.Log.VERBOSE);
        }
    };

    public static final HashMap<String, Boolean> tagEnabled = new HashMap<String, Boolean>();
    
    private static boolean	enabled = true;
    
    private static StringBuilder buffer = new StringBuilder();
    
    private static long maxBufferSize = 32 * 1024;


    /**
     * Only debugLogger is created with its flag set; every static shorthand below goes through
     * mainLogger.
     */
    public static final LogI mainLogger = new LogI(false);
    public static final LogI infoLogger = new LogI(false);
    public static final LogI quietLogger = new LogI(false);
    public static final LogI consoleLogger = new LogI(false);
    public static final LogI debugLogger = new LogI(true);
    public static final LogI network = new LogI(false);
    public static final LogI general = new LogI(false);


    public static void verbose(String tag, String message) { mainLogger.verbose(tag, message); }
    public static void debug(String tag, String message) { mainLogger.debug(tag, message); }
    public static void error(String tag, String message, Throwable t) {
        mainLogger.error(tag, message, t);
    }
    public static void errorMessage(String tag, String message) {
        mainLogger.errorMessage(tag,  message);
    }
    public static void info(String tag, String message) { mainLogger.info(tag, message); }
    public static void warn(String tag, String message, Throwable t) {
        mainLogger.warn(tag, message, t);
    }
    public static void warnMessage(String tag, String message) {
        mainLogger.warnMessage(tag, message);
    }
    public static void v(String tag, String message) { mainLogger.verbose(tag, message); }
    public static void d(String tag, String message) { mainLogger.debug(tag, message); }
    public static void i(String tag, String message) { mainLogger.info(tag, message); }
    public static void e(String tag, String message) { mainLogger.errorMessage(tag, message); }

    /**
     * The line is the current Date's toString, then " [M2M] ", then the message, e.g. message "x"
     * gives "<date> [M2M] x"; the tag is passed to android.util.Log separately.
     */
    protected static String formatMessage(String levelString, String tag, String message) {
        Date timestamp = new Date();
        String line = timestamp + " [M2M] " + message;
        if ((tagEnabled.containsKey(tag)) && (tagEnabled.get(tag))) {
        }
        return line;
    }
}
