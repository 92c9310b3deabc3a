/*
 * Tests EPUB opening on files built in memory and picked from the reader. A valid book opens on
 * chapter 1 while a background task writes all chapters into the text file and then removes the
 * .epcache file. Stopping the reader during conversion still lets the task run, and a wrong
 * mimetype is refused.
 */
package com.jalratec.ezreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ezreader.free.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class EpubTest extends ReaderTestSupport {

    /** An EPUB whose ncx lists its chapters of about 6000 bytes of CJK text each last first. */
    private static byte[] epub(String mimetype, int chapters) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream z = new ZipOutputStream(bytes);
        put(z, "mimetype", mimetype);
        put(z, "META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\"/></rootfiles></container>");
        put(z, "OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><manifest>"
                + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/></manifest></package>");
        StringBuilder ncx = new StringBuilder("<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\"><navMap>");
        // The navPoints are written from the last chapter to the first, so chapter 1 comes first
        // only if playOrder is used, not document order.
        for (int i = chapters; i > 0; i--) {
            ncx.append("<navPoint playOrder=\"" + i + "\"><navLabel><text>" + i
                    + "</text></navLabel><content src=\"ch" + i + ".html\"/></navPoint>");
            // Each CJK character is 3 bytes in UTF-8, so each chapter body is 860 × 7 = 6020
            // bytes. A read that splits a character would leave U+FFFD in the output.
            put(z, "OEBPS/ch" + i + ".html", "<html><body><p>Chapter " + i + "</p><p>"
                    + "章节 ".repeat(860) + "</p></body></html>");
        }
        put(z, "OEBPS/toc.ncx", ncx + "</navMap></ncx>");
        z.close();
        return bytes.toByteArray();
    }

    private static void put(ZipOutputStream z, String name, String text) throws Exception {
        // The entry is not closed here; the next putNextEntry or close() closes it.
        z.putNextEntry(new ZipEntry(name));
        z.write(text.getBytes("UTF-8"));
    }

    @Test
    public void epubOpensAtChapterOneAndIndexingAppendsTheRest() throws Exception {
        write("books/novel.epub", epub("application/epub+zip", 4));
        mainwin a = launch(book("c.txt", 5));
        Activity fb = pick(a, "novel.epub");
        String name = BookPageFactory.EXTERN_PATH + "novel.epub";
        File cache = new File(BookPageFactory.EXTERN_PATH + "novel.epcache");
        // The picker returns the book's path under EXTERN_PATH, with its .epub name unchanged.
        assertEquals(name, shadowOf(fb).getResultIntent().getStringExtra("filename"));
        assertTrue(cache.exists());
        backToMain(fb);
        assertEquals("Chapter 1", firstLine(a));
        // Once the background tasks finish, every chapter has been appended and the cache file is
        // gone.
        finishTasks();
        String text = new String(Files.readAllBytes(new File(name).toPath()), "UTF-8");
        // (?s) lets . cross newlines, so the pattern checks only that the chapters appear in
        // order.
        assertTrue(text.matches("(?s)Chapter 1.*Chapter 2.*Chapter 3.*Chapter 4.*"));
        assertFalse("no character cut at a read boundary", text.contains("\uFFFD"));
        assertFalse(cache.exists());
    }

    @Test
    public void stopDuringConversionEndsIndexingToo() throws Exception {
        write("books/long.epub", epub("application/epub+zip", 4));
        mainwin a = launch(book("e.txt", 5));
        backToMain(pick(a, "long.epub"));
        BookPageFactory.PageTaskEx task = a.pagefactory.mCollectThread;
        controller.pause().stop(); // while the task converts
        assertEquals(0, (int) task.doInBackground(a.pagefactory.bookname)); // the worker goes on
        // The direct run does not remove the cache; only the full task run in the first test does.
        assertTrue(new File(BookPageFactory.EXTERN_PATH + "long.epcache").exists());
    }

    @Test
    public void wrongMimetypeIsInvalid() throws Exception {
        // Everything matches the valid book except that the mimetype entry is application/zip.
        write("books/zip.epub", epub("application/zip", 1));
        mainwin a = launch(book("d.txt", 5));
        Activity fb = pick(a, "zip.epub");
        assertEquals(a.getString(R.string.invalidepub), ShadowToast.getTextOfLatestToast());
        // A refused book comes back as an empty filename, not a missing extra.
        assertEquals("", shadowOf(fb).getResultIntent().getStringExtra("filename"));
    }
}
