/*
 * Checks that UpgradeReceiver restarts IBeaconConsumerService only when the replaced package is
 * this app. The restarted SDK keeps the application UUID saved by an earlier startSdk, which is
 * read back from storage with M2MSvcConfig.load.
 */
package com.nortafen.m2m;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.nortafen.m2m.internal.IBeaconConsumerService;
import com.nortafen.m2m.internal.UpgradeReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 6: after the app is replaced, a started SDK starts again from its stored config. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class UpgradeReceiverTest {

    @Test
    public void packageReplacedRestartsAStartedSdkOnlyForThisApp() throws Exception {
        Application app = M2MTestSupport.freshProcess();
        M2MTestSupport.startSdk(app, "app-uuid-upgrade");
        // The second freshProcess drops the in-memory state left by startSdk, so any restart has
        // to come from what was stored.
        M2MTestSupport.freshProcess();
        M2MTestSupport.startedServices(app);

        new UpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:com.other.app")));
        // A condition that is already true makes await return after one pass over the main looper,
        // which runs any posted work before the null check.
        M2MTestSupport.await(() -> true);
        // A broadcast for another package must not start the service.
        assertNull(M2MTestSupport.startedService(app, IBeaconConsumerService.class));

        new UpgradeReceiver().onReceive(app, new Intent(Intent.ACTION_PACKAGE_REPLACED, Uri.parse("package:" + app.getPackageName())));
        M2MTestSupport.await(() -> {
            Intent i = M2MTestSupport.startedService(app, IBeaconConsumerService.class);
            return i != null;
        });
        // The stored config still carries the UUID given to startSdk.
        assertEquals("app-uuid-upgrade", com.nortafen.m2m.internal.data.M2MSvcConfig.load(app).getApplicationUuid());
    }
}
