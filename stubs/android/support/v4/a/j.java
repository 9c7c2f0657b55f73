// Stand-in for the shrunk support-library Fragment (android.support.v4.a.j): the framework Fragment.
package android.support.v4.a;

public class j extends android.app.Fragment {
}
