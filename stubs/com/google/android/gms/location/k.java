// Stand-in for a shrunk Play services location class whose presence marks the location module as available.
package com.google.android.gms.location;

public final class k {
    private k() {
    }
}
