/*
 * Writes one message per call to android.util.Log at a fixed level. Error output needs only the
 * tag level check from isLoggable; verbose, debug and warn also need isEnabled(), and info is
 * always written for the "inmarket.M2M" tag, bypassing both checks.
 */
package com.nortafen.m2m.internal.log;

public class LogI
{
	private boolean enabled = true;
	
	protected LogI(boolean _enableState)
	{
		this.enabled = _enableState;
	}
	
	public boolean isEnabled()
	{
		return false;
	}

    public void verbose(String tag, String message)
    {
        if ((isEnabled()) && (isLoggable(tag, android.util.Log.VERBOSE))) {
            android.util.Log.v(tag, Log.formatMessage("VERBOSE", tag, message));
        }
    }

    public void debug(String tag, String message)
    {
        if ((isEnabled()) && (isLoggable(tag, android.util.Log.DEBUG))) {
            android.util.Log.d(tag, Log.formatMessage("DEBUG", tag, message));
        }
    }

    public void error(String tag, String message, Throwable t)
    {
        if (isLoggable(tag, android.util.Log.ERROR)) {
            android.util.Log.e(tag, Log.formatMessage("ERROR", tag, message), t);
        }
    }

    /**
     * Without a Throwable, error delegates to errorMessage, so both error forms share one level
     * check.
     */
    public void error(String tag, String message)
    {
        errorMessage(tag, message);
    }

    public void debug(String tag, String message, Throwable t)
    {
        if ((isEnabled()) && (isLoggable(tag, android.util.Log.DEBUG))) {
            android.util.Log.d(tag, Log.formatMessage("DEBUG", tag, message), t);
        }
    }

    public void errorMessage(String tag, String message)
    {
        if (isLoggable(tag, android.util.Log.ERROR)) {
            android.util.Log.e(tag, Log.formatMessage("ERROR", tag, message));
        }
    }

    public void info(String tag, String message)
    {
        // The tag is matched ignoring case, so "INMARKET.M2M" also bypasses the checks.
        if ((tag.equalsIgnoreCase("inmarket.M2M")) || ((isEnabled()) && (isLoggable(tag, android.util.Log.INFO)))) {
            android.util.Log.i(tag, Log.formatMessage("INFO", tag, message));
        }
    }

    public void warn(String tag, String message, Throwable t)
    {
        if ((isEnabled()) && (isLoggable(tag, android.util.Log.WARN))) {
            android.util.Log.w(tag, Log.formatMessage("WARN", tag, message), t);
        }
    }

    public void warnMessage(String tag, String message)
    {
        if ((isEnabled()) && (isLoggable(tag, android.util.Log.WARN))) {
            android.util.Log.w(tag, Log.formatMessage("WARN", tag, message));
        }
    }
    
	/**
	 * Levels are android.util.Log constants from VERBOSE 2 up to ERROR 6. Unknown tags default to
	 * VERBOSE, so every level passes; e.g. "inmarket.M2M" maps to 2, and DEBUG 3 is at least 2,
	 * giving true.
	 */
	public static boolean isLoggable(String tag, int level)
    {
		Integer tagLevel = Log.tagLevels.get(tag);
        if (tagLevel == null) {
            tagLevel = Integer.valueOf(android.util.Log.VERBOSE);
        }
        return (level >= tagLevel.intValue());
    }
}
