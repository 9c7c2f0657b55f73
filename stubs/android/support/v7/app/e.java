// Stand-in for the shrunk support-library AppCompatActivity (android.support.v7.app.e): a plain framework Activity.
package android.support.v7.app;

import android.app.Activity;

public class e extends Activity {
}
