// Stand-in for the Microsoft Tag reader SDK (service retired): no tag is ever recognised.
package com.microsoft.tag.api;

/** The host app's version as given to the tag SDK. */
public class Version {
    public Version(int major, int minor) {
    }
}
