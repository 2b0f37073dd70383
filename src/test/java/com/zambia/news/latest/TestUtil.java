/*
 * Helpers for the tests: content finds the main screen's fragment by its tag, and waitFor polls a
 * condition while draining Robolectric's paused main looper.
 */
package com.zambia.news.latest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.appyet.activity.MainActivity;

import java.util.function.BooleanSupplier;

/** The main screen's content fragment; running the main looper until a condition holds (background tasks post their results there). */
public class TestUtil {

    public static Fragment content(MainActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("ContentFrameFragment");
    }

    /**
     * Each round first runs all due main-looper tasks and then tests the condition; the 20 ms
     * sleep lets background threads progress, and after 20 s of wall time fail() ends the test.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("condition not reached in time");
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
