/*
 * Builds UMD files in memory and checks how the file browser treats them. A text book is unpacked
 * to UTF-16LE text under EXTERN_PATH, with a byte order mark added and paragraph separators turned
 * into newlines, and then opens in mainwin. A picture book, a file whose leading value is zeroed
 * and a truncated file are refused with a toast and an empty filename.
 */
package com.jalratec.ezreader;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.ezreader.free.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.zip.Deflater;

public class UmdTest extends ReaderTestSupport {

    /** A UMD: head sections, the text in zlib blocks of 32 KiB, a chapter index, the end. */
    private static byte[] umd(int bookType, String text) throws Exception {
        // Every int and short is little-endian, and the 1 MiB buffer is cut to the written length
        // at the end.
        ByteBuffer b = ByteBuffer.allocate(1 << 20).order(ByteOrder.LITTLE_ENDIAN).putInt(0xDE9A9B89);
        byte[] t = text.getBytes("UTF-16LE");
        head(b, 1, new byte[] {(byte) bookType, 0, 0});
        head(b, 2, "唐诗".getBytes("UTF-16LE"));
        // Section 11 holds the byte length of the UTF-16LE text.
        head(b, 11, ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(t.length).array());
        for (int i = 0; i < t.length; i += 32768) {
            Deflater d = new Deflater();
            // Each 32 KiB slice is deflated on its own, and a block's check value is 100 plus the
            // slice's offset.
            d.setInput(t, i, Math.min(32768, t.length - i));
            d.finish();
            byte[] z = new byte[40000];
            block(b, 100 + i, Arrays.copyOf(z, d.deflate(z)));
        }
        head(b, 0x83, new byte[] {7, 0, 0, 0});
        block(b, 7, new byte[4]);
        head(b, 12, new byte[4]);
        return Arrays.copyOf(b.array(), b.position());
    }

    private static void head(ByteBuffer b, int type, byte[] data) {
        // A section is '#', a two-byte type, a zero byte, then a length byte of data plus five
        // header bytes, so data stays at 250 bytes or fewer.
        b.put((byte) '#').putShort((short) type).put((byte) 0).put((byte) (data.length + 5)).put(data);
    }

    private static void block(ByteBuffer b, int check, byte[] data) {
        // A block is '$', an int check value and an int total length counting its nine header
        // bytes, then the data.
        b.put((byte) '$').putInt(check).putInt(data.length + 9).put(data);
    }

    private static String filename(Activity fb) {
        return shadowOf(fb).getResultIntent().getStringExtra("filename");
    }

    @Test
    public void textUmdOpensInReader() throws Exception {
        StringBuilder sb = new StringBuilder("第一段\u2029");
        for (int i = 0; i < 2000; i++) {
            // Each line is 13 chars, or 26 bytes, so 2000 lines give 52000 bytes and two zlib
            // blocks.
            sb.append("春眠不觉晓，处处闻啼鸟。\u2029");
        }
        String text = sb.append("最后一段\u2029").toString();
        write("books/tang.umd", umd(1, text));
        mainwin a = launch(book("a.txt", 5));
        Activity fb = pick(a, "tang.umd");
        String name = BookPageFactory.EXTERN_PATH + "tang.umd";
        assertEquals(name, filename(fb));
        assertEquals("\uFEFF" + text.replace('\u2029', '\n'),
                new String(Files.readAllBytes(Paths.get(name)), "UTF-16LE"));
        backToMain(fb);
        assertEquals("\uFEFF第一段", firstLine(a));
    }

    @Test
    public void pictureForeignOrShortUmdIsRefused() throws Exception {
        byte[] text = umd(1, "字\u2029");
        write("books/pic.umd", umd(2, "图"));
        // Zeroing byte 0 spoils the file's leading four-byte value and keeps the rest of it
        // intact.
        text[0] = 0;
        write("books/nomagic.umd", text);
        // Cutting to 40 bytes ends the file inside its head sections.
        write("books/short.umd", Arrays.copyOf(umd(1, "字\u2029"), 40));
        mainwin a = launch(book("b.txt", 5));
        for (String n : new String[] {"pic.umd", "nomagic.umd", "short.umd"}) {
            ShadowToast.reset();
            Activity fb = pick(a, n);
            assertEquals(a.getString(R.string.picumdnotsupport), ShadowToast.getTextOfLatestToast());
            assertEquals("", filename(fb));
            backToMain(fb);
        }
    }
}
