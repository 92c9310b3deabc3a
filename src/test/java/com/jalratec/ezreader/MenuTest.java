/*
 * Checks mainwin's grid menu. A long press opens it with eight items, and each cell's title and
 * icon resource are compared by index. After the menu is dismissed, a centre tap reopens it, and
 * clicking item 7 finishes the activity.
 */
package com.jalratec.ezreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.ezreader.free.R;

import org.junit.Test;

public class MenuTest extends ReaderTestSupport {

    @Test
    public void longPressShowsEightItemsAndCentreTapQuits() {
        mainwin a = launch(null);
        longPress(a);
        assertTrue(a.menuDialog.isShowing());
        // Titles and icons pair by index, so both arrays must keep the adapter's order for
        // positions 0 to 7.
        String[] titles = {"Open", "History", "Go to", "Bookmarks", "Share", "Add bookmark", "Settings", "Quit"};
        int[] icons = {R.drawable.open, R.drawable.history, R.drawable.jump, R.drawable.bookmark,
                R.drawable.share, R.drawable.bookmarkadd, R.drawable.setting, R.drawable.quit};
        ListAdapter menu = a.menuGrid.getAdapter();
        assertEquals(8, menu.getCount());
        for (int i = 0; i < 8; i++) {
            View cell = menu.getView(i, null, a.menuGrid);
            assertEquals(titles[i], ((TextView) cell.findViewById(R.id.item_text)).getText().toString());
            ImageView icon = cell.findViewById(R.id.item_image);
            // getCreatedFromResId is the shadow's record of the drawable resource the icon was
            // loaded from.
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        // Dismissing first shows that the centre tap, not the earlier long press, brings the
        // dialog back.
        a.menuDialog.dismiss();
        tap(a, a.screenWidth / 2f, a.screenHeight / 2f);
        assertTrue(a.menuDialog.isShowing());
        // Position 7 is Quit, and clicking it must leave the activity finishing.
        a.menuGrid.performItemClick(menu.getView(7, null, a.menuGrid), 7, menu.getItemId(7));
        assertTrue(a.isFinishing());
    }
}
