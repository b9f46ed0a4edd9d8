/*
 * Host stand-in: under Robolectric SystemClock.sleep only moves the fake clock on, so the
 * service's activity monitor would ping without pause. This shadow sleeps for real, as a device
 * does; the main looper's clock stays Robolectric's.
 */
package com.seldanix.stubs;

import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt ends the sleep early here, whereas Android's SystemClock.sleep keeps
            // sleeping the full time and only then sets the interrupt flag again.
            Thread.currentThread().interrupt();
        }
    }
}
