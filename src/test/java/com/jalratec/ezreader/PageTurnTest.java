/*
 * Checks page turning in mainwin. A tap near the lower right starts a curl, and one frame in the
 * middle mixes pixels of the current and next page bitmaps. Once the curl ends, the screen equals
 * the next-page bitmap and the page number goes up; a tap near the lower left turns back the same
 * way. A volume-up key must raise window brightness above the 100 the base setup stores.
 */
package com.jalratec.ezreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

public class PageTurnTest extends ReaderTestSupport {

    /** The window drawn as the host draws it, which also steps the widget's computeScroll. */
    private static Bitmap screen(mainwin a) {
        Bitmap shot = Bitmap.createBitmap(a.screenWidth, a.screenHeight, Bitmap.Config.ARGB_8888);
        a.getWindow().getDecorView().draw(new Canvas(shot));
        return shot;
    }

    /** Where the two pages differ, how many pixels of the shot come from each: {current, next}. */
    private static int[] fromPages(mainwin a, Bitmap shot) {
        // Only pixels where the two pages differ are counted, since a matching pixel tells
        // nothing. n[0] counts matches with the current page and n[1] matches with the next.
        int[] n = new int[2];
        for (int y = 0; y < shot.getHeight(); y++) {
            for (int x = 0; x < shot.getWidth(); x++) {
                int p = shot.getPixel(x, y);
                int c = a.mCurPageBitmap.getPixel(x, y), q = a.mNextPageBitmap.getPixel(x, y);
                if (c != q && p == c) n[0]++;
                if (c != q && p == q) n[1]++;
            }
        }
        return n;
    }

    @Test
    public void tapsTurnPagesWithACurl() throws Exception {
        StringBuilder text = new StringBuilder();
        // Lines that fill the width give differing pixels across the whole page, wherever the fold
        // falls.
        for (int i = 1; i <= 300; i++) {
            text.append("Line ").append(i).append(" runs on across the whole width of the page\n");
        }
        mainwin a = launch(write("books/wide.txt", text.toString().getBytes("UTF-8")));
        String first = firstLine(a);
        float w = a.screenWidth, h = a.screenHeight;

        tap(a, w * 0.9f, h * 0.9f);
        // The 1500 ms turn has folded about half the page over after 200 ms.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
        int[] seen = fromPages(a, screen(a));
        // Over 1000 pixels from each page means the frame lies part way through the turn, not on
        // either page alone.
        assertTrue(seen[0] > 1000 && seen[1] > 1000);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // After the turn the widget shows the next-page bitmap, which now holds the page being
        // read.
        assertTrue(screen(a).sameAs(a.mNextPageBitmap));
        assertEquals(2, a.pagefactory.getPageNo());
        assertNotEquals(first, firstLine(a));

        // The backward turn ends on the same bitmap compare and returns to page 1.
        tap(a, w * 0.1f, h * 0.9f);
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(screen(a).sameAs(a.mNextPageBitmap));
        assertEquals(1, a.pagefactory.getPageNo());
        assertEquals(first, firstLine(a));
    }

    @Test
    public void volumeUpBrightensPastHundred() {
        mainwin a = launch(null);
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
        // 100.5/255 sits just above 100/255, the system brightness of 100 as a fraction, so any
        // rise passes.
        assertTrue(a.getWindow().getAttributes().screenBrightness > 100.5f / 255);
    }
}
