// Stand-in for Play services' Api (real name; the shrunk a_2 under its public name).
package com.google.android.gms.common.api;

public class Api extends a_2 {
    public Api(String name) {
        super(name);
    }
}
