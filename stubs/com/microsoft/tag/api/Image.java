// Stand-in for the Microsoft Tag reader SDK (service retired): no tag is ever recognised.
package com.microsoft.tag.api;

/** A camera frame handed to the tag scanner. */
public class Image {
    private final byte[] data;
    private final int format;
    private final int width;
    private final int height;

    public Image(byte[] data, int format, int width, int height) {
        this.data = data;
        this.format = format;
        this.width = width;
        this.height = height;
    }

    public byte[] getData() {
        return data;
    }

    public int getFormat() {
        return format;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
