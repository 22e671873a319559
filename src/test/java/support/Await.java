package support;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.Callable;

/** Waits, running the main looper, until a condition holds (10 s at most), and asserts it. */
public final class Await {

    /**
     * 500 rounds of 20 ms give the 10 s. Idling runs posted work, and the sleep lets other threads
     * progress.
     */
    public static void until(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }
}
