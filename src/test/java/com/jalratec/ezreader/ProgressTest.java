/*
 * Checks that the reading place survives a relaunch. After indexing ends and two forward taps
 * reach page 3, a launcher start must reopen the book on page 3 with the same first line and the
 * same page total. It must queue no new indexing task, and progress.dat must exist under
 * EXTERN_PATH.
 */
package com.jalratec.ezreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.io.File;

public class ProgressTest extends ReaderTestSupport {

    @Test
    public void relaunchShowsSavedPageWithoutIndexingAgain() throws Exception {
        mainwin a = launch(book("progress.txt", 2000));
        finishTasks();
        int total = BookPageFactory.m_mbPageTotal;
        tap(a, a.screenWidth * 0.9f, a.screenHeight * 0.9f);
        tap(a, a.screenWidth * 0.9f, a.screenHeight * 0.9f);
        String line = firstLine(a);
        assertEquals(3, a.pagefactory.getPageNo());
        controller.pause().stop().destroy();

        a = launch(null);
        assertEquals(3, a.pagefactory.getPageNo());
        assertEquals(line, firstLine(a));
        assertFalse(tasks.hasQueuedTasks());
        assertTrue(total > 3);
        assertEquals(total, BookPageFactory.m_mbPageTotal);
        assertTrue(new File(BookPageFactory.EXTERN_PATH, "progress.dat").exists());
    }
}
