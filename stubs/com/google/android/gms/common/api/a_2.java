// Stand-in for Play services' Api (shrunk name): names one API a client is built for.
package com.google.android.gms.common.api;

public class a_2 {
    private final String name;

    public a_2(String name) {
        this.name = name;
    }

    public String a() {
        return name;
    }

    @Override
    public String toString() {
        return "Api{" + name + "}";
    }
}
