package com.jalratec.ezreader;

import android.graphics.Bitmap;
import android.graphics.Canvas;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start: mainwin run as the launcher runs it, or with -Dbook=ABSOLUTE_PATH as the data of a
 * VIEW intent, on Robolectric as its host. It saves the screen to target/screen.png and prints
 * the page's lines and its status. Not part of the default test run:
 * mvn -q test -Dtest=ReaderStart [-Dbook=/abs/path/book.txt]
 */
public class ReaderStart extends ReaderTestSupport {

    @Test
    public void start() throws Exception {
        String book = System.getProperty("book");
        // An empty -Dbook counts as no book.
        mainwin a = launch(book == null || book.isEmpty() ? null : new File(book));
        // Lets indexing end, so the printed page total is final.
        finishTasks();
        Bitmap screen = Bitmap.createBitmap(a.screenWidth, a.screenHeight, Bitmap.Config.ARGB_8888);
        a.mPageWidget.draw(new Canvas(screen));
        // The path is relative to the working directory; FileOutputStream fails if target does not
        // exist.
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            screen.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Without a book, only the usage line is printed.
        if (a.mBookname == null || a.mBookname.isEmpty()) {
            System.out.println(a.getString(com.ezreader.free.R.string.usage));
            return;
        }
        for (String line : a.pagefactory.m_lines) {
            System.out.println(line);
        }
        System.out.println("page " + a.pagefactory.getPageNo() + "/" + BookPageFactory.m_mbPageTotal
                + "  " + BookPageFactory.mTime);
    }
}
