package syrono.com.tulu;

import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's SystemClock.sleep only moves the paused clock on, so a background loop that sleeps
 * (the keep-alive thread) spins and drags the clock with it. Here a background thread really
 * sleeps, as on a device, and wakes early when interrupted; the tests move the clock with real
 * time while they wait.
 */
@Implements(SystemClock.class)
public class RealSleepSystemClock extends ShadowPausedSystemClock {
    @Implementation
    protected static void sleep(long millis) {
        // On the main looper a real sleep would stall the paused clock the test drives, so there
        // the clock is still moved on instead.
        if (Looper.getMainLooper().isCurrentThread()) {
            advanceBy(Duration.ofMillis(millis));
            return;
        }
        try {
            // Catching the exception clears the thread's interrupted flag, so a loop that checks
            // the flag after this sleep will not see the interrupt.
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // woken early: the sleeper goes on as if its time had come
        }
    }
}
