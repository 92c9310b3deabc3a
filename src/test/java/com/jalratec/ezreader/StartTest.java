package com.jalratec.ezreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest extends ReaderTestSupport {

    @Test
    public void withoutBookShowsBackgroundWithUsage() {
        mainwin a = launch(null);
        assertFalse(a.isFinishing());
        assertEquals("", a.mBookname == null ? "" : a.mBookname);
        assertTrue(a.pagefactory.m_lines.isEmpty());
    }

    @Test
    public void bookHandedInOpensOnFirstPage() throws Exception {
        mainwin a = launch(book("start.txt", 400));
        assertEquals("Line 1 of start.txt", firstLine(a));
        assertEquals(1, a.pagefactory.getPageNo());
    }
}
