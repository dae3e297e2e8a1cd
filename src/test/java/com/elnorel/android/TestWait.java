/*
 * Polls a condition for the tests, draining the Robolectric main looper before each check so that
 * callbacks posted by background work get run. It fails with "timed out waiting" once 10 seconds
 * of wall-clock time have passed.
 */
package com.elnorel.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for the app's background work: runs the main looper until the condition holds (10 s at most). */
public final class TestWait {

    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            // The deadline is checked only after the condition, so a condition that comes true
            // just at the limit still passes.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                // The 20 ms pause lets background threads make progress between polls.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
