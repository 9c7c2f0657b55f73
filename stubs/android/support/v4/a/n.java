// Stand-in for the shrunk support-library FragmentManager (android.support.v4.a.n), handing on to the framework FragmentManager.
package android.support.v4.a;

import android.app.FragmentManager;

public class n {

    private final FragmentManager manager;

    public n(FragmentManager manager) {
        this.manager = manager;
    }

    /** findFragmentById */
    public j a(int id) {
        return (j) manager.findFragmentById(id);
    }
}
