/*
 * Checks that mainwin applies the choices made in ezSetting, and uses a picture at the storage
 * root as the page background. The first test opens Settings from menu item 6, ticks the
 * low-battery reminder and picks another theme. It then restarts mainwin and checks the page
 * colour, the night colour on the turning page's back and the battery warning toast. The second
 * test shows a JPEG tints the page grey, while a file that doesn't decode leaves the first theme.
 */
package com.jalratec.ezreader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;

import com.ezreader.free.R;

import java.io.ByteArrayOutputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends ReaderTestSupport {

    private static void lowBattery() {
        // Level 10 of scale 100 while unplugged is a low reading; before the reminder is on it
        // shows no toast.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra("level", 10).putExtra("scale", 100).putExtra("plugged", 0));
        idle();
    }

    @Test
    public void nightThemeAndBatteryReminderAppliedOnReturn() throws Exception {
        mainwin a = launch(book("set.txt", 400));
        assertEquals(0xfff3ead3, a.mCurPageBitmap.getPixel(1, 1)); // bg1
        lowBattery();
        assertEquals(0, ShadowToast.shownToastCount());

        menu(a, 6);
        assertEquals(ezSetting.class.getName(), shadowOf(a).peekNextStartedActivity().getComponent().getClassName());
        ezSetting s = startedByMain(ezSetting.class).get();
        CheckBoxPreference remind = (CheckBoxPreference) s.findPreference("low_battery_remind");
        ListPreference theme = (ListPreference) s.findPreference("background");
        assertTrue(((CheckBoxPreference) s.findPreference("detect_idle")).isChecked());
        assertEquals("1", theme.getValue());
        // Rows 1 and 2 are the reminder check box and the background list, in the order of the
        // preference screen.
        s.getListView().performItemClick(null, 1, 1); // check box clicked
        s.getListView().performItemClick(null, 2, 2); // theme list opens
        idle();
        // List index 3 stores the value "4", as the assert below shows.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 3, 3);
        idle();
        assertTrue(remind.isChecked());
        assertEquals("4", theme.getValue());
        s.finish();
        // The new theme and reminder are checked only after mainwin restarts and resumes.
        controller.restart().resume();
        idle();

        assertEquals(0xffa29c8a, a.mCurPageBitmap.getPixel(1, 1)); // bg5
        // Drawn right after the tap, the point four fifths across and down is expected on the
        // folded back of the page.
        tap(a, a.screenWidth * 3 / 4f, a.screenHeight * 3 / 4f); // the turn shows the page's back
        Bitmap screen = Bitmap.createBitmap(a.screenWidth, a.screenHeight, Bitmap.Config.ARGB_8888);
        a.mPageWidget.draw(new Canvas(screen));
        assertEquals(0xff3a3a3a, screen.getPixel(a.screenWidth * 4 / 5, a.screenHeight * 4 / 5)); // night
        lowBattery();
        assertEquals(a.getString(R.string.warning2), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void pictureAtStorageRootShownInGreyUnlessItDoesNotDecode() throws Exception {
        Bitmap picture = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
        picture.eraseColor(0xff3060c0);
        ByteArrayOutputStream jpg = new ByteArrayOutputStream();
        picture.compress(Bitmap.CompressFormat.JPEG, 100, jpg);
        write("bg.jpg", jpg.toByteArray());

        mainwin a = launch(book("pic.txt", 400));
        int pixel = a.mCurPageBitmap.getPixel(1, 1);
        // Grey here means red, green and blue within 8 of each other, between 0x30 and 0xc0, and
        // unlike the plain theme colour. The blue picture passes only once it is made grey.
        int r = (pixel >> 16) & 0xff, g = (pixel >> 8) & 0xff, b = pixel & 0xff;
        assertTrue(Integer.toHexString(pixel), pixel != 0xfff3ead3
                && Math.abs(r - g) < 8 && Math.abs(g - b) < 8 && r > 0x30 && r < 0xc0);
        controller.pause().stop().destroy();
        // Content that does not decode as a picture is not used, and the first theme shows
        // instead.
        write("bg.jpg", "not a picture".getBytes());
        assertEquals(0xfff3ead3, launch(null).mCurPageBitmap.getPixel(1, 1)); // bg1
    }
}
