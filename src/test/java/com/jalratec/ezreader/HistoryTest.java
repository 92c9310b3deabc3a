/*
 * Exercises HistoryBrowser, opened from the reader's menu, over books read to different pages.
 * Rows list the newest book first with its page and total. Long-press item 1 deletes a book, item
 * 2 shares it and item 3 deletes every book but the open one. Picking a row reopens that book at
 * its saved page. A deleted book loses its .dat and .idx files in EXTERN_PATH, and deleting the
 * open book is refused.
 */
package com.jalratec.ezreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ContextMenu.ContextMenuInfo;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListView;
import android.widget.TextView;

import com.ezreader.free.R;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class HistoryTest extends ReaderTestSupport {

    /** Opens the book from another app, lets indexing end and turns forward to the page. */
    private mainwin read(String name, int page) throws Exception {
        mainwin a = launch(book(name, 2000));
        // Indexing has to end before the taps, so the page total is known when the row is saved.
        finishTasks();
        for (int i = 1; i < page; i++) {
            tap(a, a.screenWidth * 0.9f, a.screenHeight * 0.9f);
        }
        return a;
    }

    private HistoryBrowser history(mainwin a) {
        menu(a, 1);
        return startedByMain(HistoryBrowser.class).get();
    }

    /** The context menu item of a long press on the row, as the host hands it to the list. */
    private static void press(HistoryBrowser h, int row, int item) {
        // The menu info is built from the row's child view and position, as a list's long press
        // would supply.
        final ContextMenuInfo info = new AdapterContextMenuInfo(h.getListView().getChildAt(row), row, 0);
        // The item id chosen picks the action; getMenuInfo is overridden because the item is built
        // by hand and not by a real long press.
        h.onContextItemSelected(new RoboMenuItem(item) {
            @Override
            public ContextMenuInfo getMenuInfo() {
                return info;
            }
        });
        idle();
    }

    private static String info(ListView list, int row) {
        return ((TextView) list.getChildAt(row).findViewById(R.id.book_info)).getText().toString();
    }

    /**
     * A book counts as cached only if both files exist.
     */
    private static boolean cached(String base) {
        return new File(BookPageFactory.EXTERN_PATH, base + ".dat").exists()
                && new File(BookPageFactory.EXTERN_PATH, base + ".idx").exists();
    }

    @Test
    public void listsPicksAndDeletesBooksRead() throws Exception {
        File c = book("c.txt", 2000);
        read("c.txt", 5);
        // Destroying the activity ends this book's session before the next launch. The rows
        // checked below show that each book kept the page it was left on.
        controller.pause().stop().destroy();
        read("b.txt", 2);
        controller.pause().stop().destroy();
        mainwin a = read("a.txt", 3);
        // Every book has 2000 lines, so one page total checks all three rows.
        int total = BookPageFactory.m_mbPageTotal;

        HistoryBrowser h = history(a);
        ListView list = h.getListView();
        assertEquals(3, list.getCount());
        // Row 0 is a.txt, the last book opened and the one still open.
        assertEquals("3/" + total, info(list, 0));
        assertEquals("2/" + total, info(list, 1));
        assertEquals("5/" + total, info(list, 2));
        press(h, 0, 1);
        assertEquals(h.getString(R.string.warning), ShadowToast.getTextOfLatestToast());
        assertEquals(3, list.getCount());
        // b's files exist before its deletion, so their absence afterwards shows that the delete
        // removed them.
        assertTrue(cached("b"));
        press(h, 1, 1);
        assertEquals(2, list.getCount());
        assertFalse(new File(BookPageFactory.EXTERN_PATH, "b.dat").exists()
                || new File(BookPageFactory.EXTERN_PATH, "b.idx").exists());
        assertTrue(cached("a") && cached("c"));
        // With b gone, row 1 is c.txt, which is shared here.
        press(h, 1, 2);
        assertShares(shadowOf(h).getNextStartedActivity(), c);

        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        Intent result = shadowOf(h).getResultIntent();
        assertEquals(c.getPath(), result.getStringExtra("filename"));
        // The result carries both the book's path and its folder.
        assertEquals(c.getParent(), result.getStringExtra("path"));
        backToMain(h);
        assertEquals(5, a.pagefactory.getPageNo());

        h = history(a);
        list = h.getListView();
        // Item 3 pressed on row 0 (a.txt) keeps c.txt, the book reopened above, which shows that
        // it keeps the open book whichever row was pressed.
        press(h, 0, 3);
        assertEquals(1, list.getCount());
        assertEquals(c.getName(), ((TextView) list.getChildAt(0).findViewById(R.id.book_filename)).getText());
        assertFalse(new File(BookPageFactory.EXTERN_PATH, "a.dat").exists());
        assertTrue(cached("c"));
    }

    @Test
    public void deleteAllWithoutCacheFolderKeepsTheOpenBook() throws Exception {
        read("x.txt", 1);
        controller.pause().stop().destroy();
        mainwin a = read("y.txt", 1);
        // Empties and removes the cache folder, so delete-all runs with no .dat or .idx files to
        // find.
        for (File f : new File(BookPageFactory.EXTERN_PATH).listFiles()) {
            f.delete();
        }
        assertTrue(new File(BookPageFactory.EXTERN_PATH).delete());
        HistoryBrowser h = history(a);
        press(h, 0, 3);
        // Only the open y.txt row remains.
        assertEquals(1, h.getListView().getCount());
    }
}
