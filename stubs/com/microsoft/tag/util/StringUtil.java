// Stand-in for the Microsoft Tag reader SDK (service retired): its string helper.
package com.microsoft.tag.util;

/** String helpers of the tag SDK. */
public class StringUtil {
    public static boolean isNullOrEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
