/*
 * Tries done up to 500 times, 20 ms apart (about 10 s in all), idling the main looper each round
 * so posted UI work runs. It then checks a last time and fails the test if done is still false.
 */
package com.talvador.rdservice.iris;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Waits for work on the app's own threads, running the main looper meanwhile. */
final class Poll {
    static void until(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.getAsBoolean());
    }
}
