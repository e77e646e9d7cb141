/*
 * Opens InfoMagazine from a row's info button, using the intent the main screen started. It checks
 * the title, description and extended info, and that a touch closes the screen and clears the
 * refresh flag. It also checks that info the backend lacks, or an IDE_INFO extra the screen can't
 * use, leaves the info field empty.
 */
package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;

import com.pelriro.itfebooks.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class InfoTest {

    static InfoMagazine openInfo(ActivityMain main, String title) {
        App.row(main, title).findViewById(R.id.caja_cat_btn_info).performClick();
        // getNextStartedActivity returns the intent the click started, and the info activity is
        // built from that same intent.
        return Robolectric.buildActivity(InfoMagazine.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    @Test
    public void theInfoScreenShowsTheExtendedInfoAndATouchClosesIt() throws Exception {
        ActivityMain main = App.start();
        InfoMagazine info = openInfo(main, "Coaching Review");
        assertEquals("Coaching Review", App.text(info.getWindow().getDecorView(), R.id.titulo_magazine));
        assertTrue(App.text(info.getWindow().getDecorView(), R.id.descripcion_info_magazine).startsWith("Drills for every level"));
        assertEquals("Forty drills with court diagrams, from warm-up to match play.",
                App.text(info.getWindow().getDecorView(), R.id.info_info_magazine));

        // The flag is set to true first, so the assertion at 779 shows that the touch cleared it.
        ActivityMain.setShouldRefresh(true);
        long now = SystemClock.uptimeMillis();
        // A single ACTION_DOWN at (180, 600) is enough to finish the activity.
        info.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 180, 600, 0));
        assertTrue(info.isFinishing());
        assertFalse(ActivityMain.isShouldRefresh());
    }

    @Test
    public void infoTheBackendLacksStaysEmpty() throws Exception {
        ActivityMain main = App.start();
        InfoMagazine info = openInfo(main, "Junior Guide");
        assertEquals("Junior Guide", App.text(info.getWindow().getDecorView(), R.id.titulo_magazine));
        assertEquals("", App.text(info.getWindow().getDecorView(), R.id.info_info_magazine));

        // This IDE_INFO value is one the activity can't use; the info field must stay empty.
        Intent unreadable = new Intent().putExtra(InfoMagazine.IDE_INFO, "10 3");
        info = Robolectric.buildActivity(InfoMagazine.class, unreadable).setup().get();
        assertEquals("", App.text(info.getWindow().getDecorView(), R.id.info_info_magazine));
    }
}
