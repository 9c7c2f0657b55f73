// Stand-in for the Moat analytics SDK's MoatOptions (plain analytics stand-in).
package com.moat.analytics.mobile.ine;

public class MoatOptions {
    public boolean loggingEnabled = false;
}
