// Stand-in for the Microsoft Tag reader SDK (service retired): no tag is ever recognised.
package com.microsoft.tag.api;

/** A camera frame handed to the tag scanner. */
public class Image {
    public Image(byte[] data, int format, int width, int height) {
    }
}
