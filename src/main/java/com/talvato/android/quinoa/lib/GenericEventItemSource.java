/*
 * Holds an app context and a name fixed at construction and returns them unchanged; unlike the
 * general source, it reads no user data when asked.
 */
package com.talvato.android.quinoa.lib;

import com.talvato.android.quinoa.lib.components.AppContext;

/**
 * A named event source with a given app context.
 */
public class GenericEventItemSource implements ISourceEventData {

    private final AppContext appContext;
    private final String name;

    public GenericEventItemSource(AppContext appContext, String name) {
        this.appContext = appContext;
        this.name = name;
    }

    @Override
    public AppContext getAppContext() {
        return appContext;
    }

    @Override
    public String getName() {
        return name;
    }
}
