/*
 * Robolectric tests of the battery text in the status line, the shutdown message and the idle
 * waiter. Each test launches mainwin on a generated book and drives it with broadcasts, the shadow
 * main looper and the shadow clock. The waiter's private fields are read through reflection.
 */
package com.jalratec.ezreader;

import static org.junit.Assert.*;

import android.content.Intent;
import android.preference.PreferenceManager;

import com.ezreader.free.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

public class BatteryIdleTest extends ReaderTestSupport {

    /** The battery broadcast, then the status line's 30 s refresh. */
    private static String status(mainwin a, int level, int scale, int plugged) {
        a.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("level", level)
                .putExtra("scale", scale).putExtra("plugged", plugged));
        ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        return BookPageFactory.mTime;
    }

    @Test
    public void batteryLevelAndChargingShowInStatus() throws Exception {
        mainwin a = launch(book("c.txt", 10));
        // 37 of 50 is 74 percent. A non-zero plugged value adds the charging text; a plugged value
        // of 0 leaves only the percent.
        assertTrue(status(a, 37, 50, 1).endsWith("|74%" + a.getString(R.string.charging)));
        assertTrue(status(a, 50, 100, 0).endsWith("|50%"));
    }

    @Test
    public void shutdownMessageClosesReader() throws Exception {
        mainwin a = launch(book("c.txt", 10));
        a.sendShutdownMsg();
        // The message is handled on the main looper, so the looper has to run before the reader
        // can be finishing.
        idle();
        assertTrue(a.isFinishing());
    }

    /** A field of the reader's waiter. */
    private static Object waiter(mainwin a, String name) throws Exception {
        // The waiter field is on mainwin and the read field is on mainwin.Waiter; both are
        // private, so access is forced open.
        Field w = mainwin.class.getDeclaredField("waiter");
        Field t = mainwin.Waiter.class.getDeclaredField(name);
        w.setAccessible(true);
        t.setAccessible(true);
        return t.get(w.get(a));
    }

    /** The waiter's last input time; the waiter thread sets it first when it starts. */
    private static long lastUsed(mainwin a) throws Exception {
        long used;
        // The waiter runs on its own thread, so zero means it has not yet recorded a time, and the
        // loop polls until it has.
        while ((used = (Long) waiter(a, "lastUsed")) == 0) {
            Thread.sleep(1);
        }
        return used;
    }

    @Test
    public void idleCountRunsOnlyWhenDetectionOn() throws Exception {
        for (boolean on : new boolean[]{true, false}) {
            // The setting is committed before launch so that the new reader starts with it.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                    .putBoolean("detect_idle", on).commit();
            mainwin a = launch(book("c.txt", 10));
            long before = lastUsed(a);
            // Moving the clock on by 10 minutes makes the tap's time strictly later. lastUsed
            // therefore grows only if the waiter counts the tap.
            ShadowSystemClock.advanceBy(Duration.ofMinutes(10));
            tap(a, a.screenWidth * 0.8f, a.screenHeight * 0.8f);
            assertEquals(on, lastUsed(a) > before);
            // With detection off the waiter is paused, so it never closes the reader.
            assertEquals(!on, waiter(a, "isSuspended"));
        }
    }
}
