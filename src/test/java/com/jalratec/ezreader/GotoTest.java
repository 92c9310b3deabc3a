/*
 * Drives the reader's Go to dialog over a 400-line book, where each page starts with a known "Line
 * k" text. Before indexing ends, a jump scans on mJumpThread behind a progress dialog. Once
 * indexing is done, the thread is not replaced. A page number past the end lands on the last page,
 * and empty or non-numeric input shows a toast and stays on the page.
 */
package com.jalratec.ezreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.ezreader.free.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class GotoTest extends ReaderTestSupport {

    /** Menu Go to, the page typed, OK; a background scan is let run to its end. */
    private static void go(mainwin a, String page) throws Exception {
        menu(a, 2);
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(d).getView()).setText(page);
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Thread scan = a.pagefactory.mJumpThread;
        if (scan != null) {
            // Joining waits for the scan itself; the looper then has to run again so the result it
            // posted gets applied.
            scan.join();
            idle();
        }
    }

    private static void assertOn(mainwin a, int page, int perPage) {
        assertEquals(page, a.pagefactory.getPageNo());
        assertEquals("Line " + ((page - 1) * perPage + 1) + " of g.txt", firstLine(a));
    }

    @Test
    public void goesByScanThenByIndexAndRefusesNonNumbers() throws Exception {
        mainwin a = launch(book("g.txt", 400));
        int n = a.pagefactory.m_lines.size();
        // Ceiling division: with 30 lines a page, (400 + 29) / 30 = 14 pages.
        int last = (400 + n - 1) / n;
        go(a, "5");
        Dialog progress = ShadowDialog.getLatestDialog();
        // The scan's progress dialog has to be dismissed by the time the jump ends.
        assertTrue(progress instanceof ProgressDialog && !progress.isShowing());
        assertOn(a, 5, n);
        go(a, "999");
        assertOn(a, last, n);
        finishTasks();
        Thread scan = a.pagefactory.mJumpThread;
        go(a, "7");
        // The same thread object shows that no new scan started after indexing.
        assertSame(scan, a.pagefactory.mJumpThread);
        assertOn(a, 7, n);
        go(a, "999");
        assertOn(a, last, n);
        go(a, "");
        go(a, "abc");
        // Exactly two toasts, one for "" and one for "abc", so the jumps to 999 raised none.
        assertEquals(2, ShadowToast.shownToastCount());
        assertEquals(a.getString(R.string.invalidnumber), ShadowToast.getTextOfLatestToast());
        assertOn(a, last, n);
    }
}
