// Stand-in for the ad/consent SDK's (shrunk "PushSpring") advertising-id connector interface.
package com.f.a;

import android.content.Context;

public interface e {
    void collectAndroidAdvertisingId(Context context);
}
