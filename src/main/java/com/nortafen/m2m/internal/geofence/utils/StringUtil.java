package com.nortafen.m2m.internal.geofence.utils;

import java.util.regex.Pattern;

/**
 * String utilities.
 *
 */
public class StringUtil
{
    /**
     * Find Copyright pattern.
     */
    private static final Pattern copyrightPattern = Pattern.compile("(\\(c\\))|(&copy;)",
                                                                    Pattern.CASE_INSENSITIVE);

    /**
     * Find Registered trademark pattern.
     */
    private static final Pattern registeredPattern = Pattern.compile("(\\(r\\))|(&reg;)",
                                                                     Pattern.CASE_INSENSITIVE);

    /**
     * Find Trademark pattern.
     */
    private static final Pattern trademarkPattern = Pattern.compile("(\\(tm\\))|(&tm;)",
                                                                    Pattern.CASE_INSENSITIVE);

    /**
     * Find escaped newline sequences written as text (\r\n, \r, \n).
     */
    private static final Pattern newlinePattern = Pattern.compile("(\\\\r\\\\n)|\\\\r|\\\\n");

    /**
     * Example: quote("abc") returns "\"abc\"", and quote(null) returns the bare text null without
     * quotes.
     */
    public static String quote(String str)
    {
        StringBuilder sb = new StringBuilder();
        appendQuoted(str, sb);
        return sb.toString();
    }

    /**
     * Appends to a StringBuilder with a string surrounded in double quotes.
     *
     * @see StringUtil#quote
     *
     * @param str the string to quote
     * @param sb the string builder to append the quoted string to
     */
    public static void appendQuoted(String str, StringBuilder sb)
    {
        // Null becomes the unquoted word null. Embedded double quotes in str are not escaped, so
        // the result may not be parseable back.
        if (str == null) {
            sb.append("null");
        } else {
            sb.append('"');
            sb.append(str);
            sb.append('"');
        }
    }
}
