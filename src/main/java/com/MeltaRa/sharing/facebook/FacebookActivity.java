package com.MeltaRa.sharing.facebook;

/**
 * Marks a screen that offers the Facebook login/logout of the navigation drawer base.
 */
public interface FacebookActivity
{
}
