package com.jalratec.ezreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;

import org.junit.Test;

public class StartTest extends ReaderTestSupport {

    /** Dark pixels of text in the band of rows from top to bottom. */
    static int textPixels(mainwin a, int top, int bottom) {
        int n = 0;
        for (int y = top; y < bottom; y++) {
            for (int x = 0; x < a.screenWidth; x++) {
                // A red channel under 100 counts as text, since the theme background is light.
                if (Color.red(a.mCurPageBitmap.getPixel(x, y)) < 100) n++;
            }
        }
        return n;
    }

    @Test
    public void withoutBookShowsBackgroundWithUsage() {
        mainwin a = launch(null);
        assertFalse(a.isFinishing());
        assertTrue(a.pagefactory.m_lines.isEmpty());
        assertTrue("usage line drawn", textPixels(a, 0, 40) > 50);
        assertEquals("theme background below it", 0, textPixels(a, 60, a.screenHeight - 60));
    }

    @Test
    public void bookHandedInOpensOnFirstPage() throws Exception {
        mainwin a = launch(book("start.txt", 400));
        assertEquals("Line 1 of start.txt", firstLine(a));
        assertEquals(1, a.pagefactory.getPageNo());
        // Over 500 dark pixels in the middle band show the page text was drawn, not only the usage
        // line.
        assertTrue(textPixels(a, 60, a.screenHeight - 60) > 500);
    }
}
