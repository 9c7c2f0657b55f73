package com.talvato.android.quinoa.lib;

import com.talvato.android.quinoa.lib.components.AppContext;

/**
 * Where a recorded event comes from.
 */
public interface ISourceEventData {
    AppContext getAppContext();

    String getName();
}
