/*
 * Checks that a bookmark on page 2 is refused a second time and stays the only one. Picking it in
 * BookmarksBrowser must bring the reader back from page 5 to page 2, with the same first line.
 */
package com.jalratec.ezreader;

import static org.junit.Assert.assertEquals;

import android.app.ListActivity;
import android.widget.ListView;

import com.ezreader.free.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class BookmarksTest extends ReaderTestSupport {

    @Test
    public void pickedBookmarkShowsItsPageAgain() throws Exception {
        mainwin a = launch(book("marks.txt", 2000));
        // A tap near the lower right turns one page forward, to page 2.
        tap(a, a.screenWidth * 0.9f, a.screenHeight * 0.9f);
        String line = firstLine(a);
        menu(a, 5);
        menu(a, 5);
        assertEquals(a.getString(R.string.add_bookmark_fail), ShadowToast.getTextOfLatestToast());
        assertEquals(1, a.pagefactory.bookmarklist.size());
        for (int i = 0; i < 3; i++) {
            tap(a, a.screenWidth * 0.9f, a.screenHeight * 0.9f);
        }
        assertEquals(5, a.pagefactory.getPageNo());

        menu(a, 3);
        ListActivity b = startedByMain(BookmarksBrowser.class).get();
        ListView list = b.getListView();
        // The page total is still 0 because indexing has not ended, so BookmarksBrowser shows the
        // readpage text in place of a total.
        assertEquals("2/" + a.getString(R.string.readpage), ((IconText) list.getItemAtPosition(0)).getInfo());
        list.performItemClick(list.getChildAt(0), 0, 0);
        backToMain(b);
        assertEquals(2, a.pagefactory.getPageNo());
        assertEquals(line, firstLine(a));
    }
}
