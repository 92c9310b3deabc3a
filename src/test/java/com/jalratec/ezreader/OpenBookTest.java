/*
 * Drives the file browser that mainwin's Open item starts. The tests cover the storage permission
 * request and its answer, the listing of books and folders with their icons and later-filled info,
 * and moving into a folder and back. They also cover delete and share from a long-press context
 * menu, turning an HTML book into text once, and Back at the root. The helpers click rows, open
 * context menus and send Back, and each ends with idle so posted work runs before the asserts.
 */
package com.jalratec.ezreader;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.widget.ListView;

import com.ezreader.free.R;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class OpenBookTest extends ReaderTestSupport {
    private static final String W = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Menu Open without the permission; the request is answered as the device would. */
    private static void askOpen(mainwin a, int answer) {
        // Revoking the permission that the base setup grants makes Open take the request path
        // instead of starting the browser at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(W);
        menu(a, 0);
        ShadowActivity.PermissionsRequest r = shadowOf(a).getLastRequestedPermission();
        assertArrayEquals(new String[]{W}, r.requestedPermissions);
        // The request is queued as a started activity; taking it off keeps later
        // getNextStartedActivity checks, such as the null in the denied test, from seeing it.
        shadowOf(a).getNextStartedActivity(); // the device's permission screen
        if (answer == PackageManager.PERMISSION_GRANTED) {
            // The grant is made before the callback runs, so any permission check inside it agrees
            // with the answer.
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(W);
        }
        a.onRequestPermissionsResult(r.requestCode, r.requestedPermissions, new int[]{answer});
        idle();
    }

    /** Name|info;... of the listed entries, checking each icon. */
    private static String listed(FileBrowser b) {
        StringBuilder sb = new StringBuilder();
        ListView l = b.getListView();
        for (int i = 0; i < l.getCount(); i++) {
            IconText t = (IconText) l.getItemAtPosition(i);
            String n = t.getText();
            // The expected icon follows the extension: .txt, .html and .epub each have a book
            // icon, and anything else gets the folder icon. The entry name is the assertion
            // message.
            int icon = n.endsWith(".txt") ? R.drawable.book_txt : n.endsWith(".html")
                    ? R.drawable.book_html : n.endsWith(".epub") ? R.drawable.book_epub : R.drawable.folder32;
            assertEquals(n, icon, shadowOf(t.getIcon()).getCreatedFromResId());
            sb.append(n).append('|').append(t.getInfo()).append(';');
        }
        return sb.toString();
    }

    private static void click(FileBrowser b, int i) {
        ListView l = b.getListView();
        // The row's own view, its position and an id equal to the position go to the click
        // listener, as a real tap would send them.
        l.performItemClick(l.getChildAt(i), i, i);
        idle();
    }

    /** Long press on a list entry and the context menu item at index. */
    private static void longPress(FileBrowser b, int i, int index) {
        b.getListView().showContextMenuForChild(b.getListView().getChildAt(i));
        idle();
        // The context menu appears as an alert dialog; index 0 deletes and index 1 shares in the
        // tests below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog().getListView()).performItemClick(index);
        idle();
    }

    private static void back(FileBrowser b) {
        b.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void openAsksThenListsGoesUpAndOpensPickedBook() throws Exception {
        mainwin a = launch(book("c.txt", 10));
        book("B.txt", 200);
        write("books/a.html", "<p>x</p>".getBytes());
        // notes.doc and the ezreader folder never appear in the listings below, while zdir and its
        // own subfolder do.
        write("books/notes.doc", new byte[3]);
        book("zdir/x.epub", 1);
        storage("books/zdir/in/y").mkdirs();
        storage("books/ezreader/y").mkdirs();
        askOpen(a, PackageManager.PERMISSION_GRANTED);
        FileBrowser b = startedByMain(FileBrowser.class).get();
        // Folders come before files, and names sort without regard to case (a.html, B.txt, c.txt).
        // The info after each | is empty until the background tasks run.
        assertEquals("zdir|;a.html|;B.txt|;c.txt|;", listed(b));
        finishTasks();
        // a.html holds the 8 bytes of <p>x</p>. c.txt has nine 16-byte lines and one 17-byte line,
        // 144 + 17 = 161. B.txt's 3492 bytes show as 3K. zdir counts x.epub and the folder in.
        assertEquals("zdir|" + b.getString(R.string.bookscount) + "1  " + b.getString(R.string.foldercount)
                + "1;a.html|8 bytes;B.txt|3K;c.txt|161 bytes;", listed(b));
        // Entering zdir lists its folder and its book, and Back returns to the parent listing
        // instead of closing.
        click(b, 0);
        assertEquals("in|;x.epub|;", listed(b));
        back(b);
        assertEquals("zdir|;a.html|;B.txt|;c.txt|;", listed(b));
        // Row 2 is B.txt. A text book goes back at once, so the browser finishes and mainwin shows
        // its first line.
        click(b, 2);
        assertTrue(b.isFinishing());
        backToMain(b);
        assertEquals("Line 1 of B.txt", firstLine(a));
    }

    @Test
    public void deniedPermissionGivesHint() throws Exception {
        mainwin a = launch(book("c.txt", 10));
        askOpen(a, PackageManager.PERMISSION_DENIED);
        assertEquals(a.getString(R.string.permhint), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void longPressDeletesAfterAskingAndShares() throws Exception {
        mainwin a = launch(book("c.txt", 10));
        File gone = book("B.txt", 10);
        FileBrowser b = browser(a);
        // Row 0 is B.txt. Delete asks first, so the file stays until the positive button is
        // clicked.
        longPress(b, 0, 0);
        assertTrue(gone.exists());
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(gone.exists());
        assertEquals("c.txt|;", listed(b));
        // c.txt, the only row left, is also mainwin's open book, which is the file the share must
        // carry.
        longPress(b, 0, 1);
        assertShares(shadowOf(b).getNextStartedActivity(), new File(a.mBookname));
    }

    @Test
    public void shareOpenBookOnlyWhileThereIsOne() throws Exception {
        File c = book("c.txt", 10);
        mainwin a = launch(c);
        // Position 4 is Share.
        menu(a, 4);
        assertShares(shadowOf(a).getNextStartedActivity(), c);
        controller.pause().stop().destroy();
        assertTrue(c.delete());
        // With c.txt deleted, the launcher start has no book to show, so Share starts nothing.
        a = launch(null); // the last book is gone
        menu(a, 4);
        assertNull(shadowOf(a).getNextStartedActivity());
    }

    @Test
    public void htmlBecomesTextOnceAndOpens() throws Exception {
        mainwin a = launch(book("c.txt", 10));
        // 2000 copies of one CJK character check that text beyond ASCII survives the conversion in
        // UTF-8.
        StringBuilder zh = new StringBuilder();
        for (int i = 0; i < 2000; i++) {
            zh.append('\u4e2d');
        }
        write("books/p.html", ("<HTML><HEAD><TITLE>Head</TITLE></HEAD><BODY><H1>Big</H1>"
                + "<P>Hello <B>you</B></P><P>" + zh + "</P></BODY></HTML>").getBytes("UTF-8"));
        FileBrowser b = browser(a);
        // Row 1 is p.html, after c.txt; a progress dialog shows until the queued conversion runs.
        click(b, 1);
        assertTrue(b.progressDialog.isShowing());
        finishTasks();
        // The text is written under EXTERN_PATH with the source file's name, and that path is the
        // result's filename extra.
        File txt = new File(BookPageFactory.EXTERN_PATH + "p.html");
        assertEquals(txt.getPath(), shadowOf(b).getResultIntent().getStringExtra("filename"));
        String text = new String(Files.readAllBytes(txt.toPath()), "UTF-8");
        assertTrue(text.contains("Big") && text.contains("Hello you") && text.contains(zh));
        // Tags and the title in the head are dropped, which leaves the H1 text as the book's first
        // line.
        assertFalse(text.contains("<") || text.contains("Head"));
        backToMain(b);
        assertEquals("Big", firstLine(a));
        // Picking the same HTML again finishes the browser with the same path without any task
        // being run.
        b = browser(a);
        click(b, 1);
        assertTrue(b.isFinishing());
        assertEquals(txt.getPath(), shadowOf(b).getResultIntent().getStringExtra("filename"));
    }

    @Test
    public void backAtTheRootCloses() throws Exception {
        // For a missing book at /, the browser opens at the root, whose title starts with "/ - ",
        // and Back there finishes it.
        mainwin a = launch(new File("/gone.txt"));
        FileBrowser b = browser(a);
        assertTrue(b.getTitle().toString().startsWith("/ - "));
        back(b);
        assertTrue(b.isFinishing());
    }
}
