// Stand-in for the Microsoft Tag reader SDK (service retired): no tag is ever recognised.
package com.microsoft.tag.api;

/** Where a tag was seen in a frame. */
public class Area {
    public final int left, top, right, bottom;

    public Area(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public String toString() {
        return "Area[" + left + "," + top + "," + right + "," + bottom + "]";
    }
}
