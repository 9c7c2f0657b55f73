// Stand-in for the Microsoft Tag reader SDK (service retired): no tag is ever recognised.
package com.microsoft.tag.api;

/** Where a tag was seen in a frame; with no tag ever recognised none is made. */
public class Area {
}
