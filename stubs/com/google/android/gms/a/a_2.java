// Stand-in for the Play services Awareness API entry class (shrunk name): the headphone-state snapshot, read from Android's AudioManager.
package com.google.android.gms.a;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.f;
import com.google.android.gms.common.api.k;

public final class a_2 {

    /** The Awareness API (shrunk name). */
    public static final com.google.android.gms.common.api.a_2 a = new com.google.android.gms.common.api.a_2("ContextManager.API");

    /** The snapshot API (shrunk name). */
    public static final Snapshot b = new Snapshot();

    private a_2() {
    }

    public static final class Snapshot {
        Snapshot() {
        }

        /** Delivers the headphone state to the callback on the main thread; a failed result when the client isn't connected. */
        public void a(final f client, long timeoutMs, final k<com.google.android.gms.a.b.a_2> callback) {
            final com.google.android.gms.a.b.a_2 result;
            if (client == null || !client.j()) {
                result = new com.google.android.gms.a.b.a_2(false, null);
            } else {
                result = new com.google.android.gms.a.b.a_2(true, isHeadphoneConnected(client.getContext())
                        ? com.google.android.gms.a.b.a_2.HeadphoneState.PLUGGED_IN
                        : com.google.android.gms.a.b.a_2.HeadphoneState.UNPLUGGED);
            }
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    callback.onResult(result);
                }
            });
        }

        @SuppressWarnings("deprecation")
        private static boolean isHeadphoneConnected(Context context) {
            // The state is read locally from AudioManager here, not obtained from Google Play
            // services as the Awareness API does.
            AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
            if (audioManager.isWiredHeadsetOn() || audioManager.isBluetoothA2dpOn()) {
                return true;
            }
            if (Build.VERSION.SDK_INT >= 23) {
                for (AudioDeviceInfo device : audioManager.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                    int type = device.getType();
                    if (type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                            || type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || type == AudioDeviceInfo.TYPE_USB_HEADSET) {
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
