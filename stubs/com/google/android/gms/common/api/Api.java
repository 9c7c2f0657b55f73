// Stand-in for Play services' Api under its public name (the shrunk a_2).
package com.google.android.gms.common.api;

public class Api<O> extends a_2 {
    public Api(String name) {
        super(name);
    }
}
