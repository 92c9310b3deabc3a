package com.jalratec.ezreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.StrictMode;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.TimeUnit;

/**
 * What the host does for the reader: storage mounted, storage permission granted, activities
 * started and their results handed back. Background tasks wait in tasks until a test runs them.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ReaderTestSupport {
    protected PausedExecutorService tasks;
    protected ActivityController<mainwin> controller;

    @Before
    public void setUpHost() {
        // Books are written under external storage, which must read as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        // Granted by default; OpenBookTest takes write away to test the request.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // A device has a manual screen brightness of its own.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS_MODE,
                Settings.System.SCREEN_BRIGHTNESS_MODE_MANUAL);
        // This is the base the volume-key test measures brightness against.
        Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 100);
        // As a device does for an app that targets API 24 or later.
        StrictMode.enableDeathOnFileUriExposure();
        tasks = new PausedExecutorService();
        // AsyncTasks queue in tasks instead of running, so tests see the state before indexing or
        // conversion ends.
        ShadowPausedAsyncTask.overrideExecutor(tasks);
    }

    protected static File storage(String path) {
        File f = new File(Environment.getExternalStorageDirectory(), path);
        // Creates the parent folders only, not the file itself.
        f.getParentFile().mkdirs();
        return f;
    }

    protected static File write(String path, byte[] data) throws IOException {
        File f = storage(path);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(data);
        }
        return f;
    }

    /** A book of numbered lines "Line N of NAME", long enough for many pages. */
    protected static File book(String name, int lines) throws IOException {
        StringBuilder sb = new StringBuilder();
        for (int i = 1; i <= lines; i++) {
            sb.append("Line ").append(i).append(" of ").append(name).append('\n');
        }
        return write("books/" + name, sb.toString().getBytes("UTF-8"));
    }

    /** mainwin started by the launcher, or by another app with the book as VIEW data. */
    protected mainwin launch(File book) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), mainwin.class);
        if (book != null) {
            intent.setAction(Intent.ACTION_VIEW).setData(Uri.fromFile(book));
        } else {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        }
        // setup() runs create, start and resume, and makes the window visible.
        controller = Robolectric.buildActivity(mainwin.class, intent).setup();
        idle();
        return controller.get();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets background indexing and conversions end, then runs what they post. */
    protected void finishTasks() {
        // Results posted to the main looper may queue more tasks, so this loops until none are
        // left.
        while (tasks.hasQueuedTasks()) {
            tasks.runAll();
            idle();
        }
    }

    protected static void touch(Activity a, float x, float y, long holdMillis) {
        long t = SystemClock.uptimeMillis();
        // Down and up share the down time t; advancing the looper by the hold lets long-press
        // timers fire.
        MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
        a.dispatchTouchEvent(down);
        ShadowLooper.idleMainLooper(holdMillis, TimeUnit.MILLISECONDS);
        a.dispatchTouchEvent(MotionEvent.obtain(t, t + holdMillis, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    protected static void tap(mainwin a, float x, float y) {
        // 50 ms stays well under the long-press timeout.
        touch(a, x, y, 50);
    }

    protected static void longPress(mainwin a) {
        // Pressing a quarter of the way in keeps the press off the centre, where a tap opens the
        // menu.
        touch(a, a.screenWidth / 4f, a.screenHeight / 4f, 1500);
    }

    /** Opens the grid menu with a tap in the centre and clicks the item at that position. */
    protected static void menu(mainwin a, int position) {
        tap(a, a.screenWidth / 2f, a.screenHeight / 2f);
        View cell = a.menuGrid.getAdapter().getView(position, null, a.menuGrid);
        a.menuGrid.performItemClick(cell, position, position);
        idle();
    }

    /** The activity mainwin started last, created and resumed as the host does. */
    protected <T extends Activity> ActivityController<T> startedByMain(Class<T> type) {
        // The intent is peeked, not taken, so backToMain can take the same intent when it hands
        // back the result.
        Intent started = shadowOf(controller.get()).peekNextStartedActivity();
        // mainwin pauses and stops as it would under the new activity.
        controller.pause().stop();
        ActivityController<T> child = Robolectric.buildActivity(type, started).setup();
        idle();
        return child;
    }

    /** The finished child's result goes back to mainwin, which comes to the front again. */
    protected void backToMain(Activity child) {
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        shadowOf(controller.get()).receiveResult(started, shadowOf(child).getResultCode(),
                shadowOf(child).getResultIntent());
        // The result reaches mainwin while it is stopped, before restart and resume, as on a
        // device.
        controller.restart().resume();
        idle();
    }

    /** Menu Open with the permission granted: the file browser mainwin starts. */
    protected FileBrowser browser(mainwin a) {
        menu(a, 0);
        return startedByMain(FileBrowser.class).get();
    }

    /** Menu Open, the named entry picked in FileBrowser, and its conversion let end. */
    protected FileBrowser pick(mainwin a, String name) {
        FileBrowser fb = browser(a);
        // Matches by substring, so the name must not be part of an earlier entry's name.
        shadowOf(fb.getListView()).clickFirstItemContainingText(name);
        finishTasks();
        return fb;
    }

    /** The chooser sends the file through the FileProvider. */
    protected static void assertShares(Intent chooser, File f) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("content://com.ezreader.free.fileProvider" + f.getAbsolutePath(),
                send.getParcelableExtra(Intent.EXTRA_STREAM).toString());
    }

    protected static String firstLine(mainwin a) {
        return a.pagefactory.m_lines.get(0);
    }
}
