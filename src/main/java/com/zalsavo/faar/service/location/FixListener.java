package com.zalsavo.faar.service.location;

/**
 * Receives location fixes.
 */
public interface FixListener {
    boolean onFix(LocationFix fix);
}
