// Stand-in for the Play services Awareness API entry class (shrunk name); its presence marks the module as available.
package com.google.android.gms.a;

public final class a_2 {
    private a_2() {
    }
}
