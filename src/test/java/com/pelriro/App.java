package com.pelriro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelriro.backend.Backend;
import com.pelriro.itfebooks.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app as its launcher does, with the backend stand-in, and drives its screens. */
final class App {
    private App() {
    }

    static ActivityController<ActivityMain> controller;

    static ActivityMain start() throws Exception {
        Backend.start(RuntimeEnvironment.getApplication());
        // A new process has no refresh pending; the library's catalogue button leaves one set.
        ActivityMain.setShouldRefresh(false);
        controller = Robolectric.buildActivity(ActivityMain.class).setup();
        final ActivityMain main = controller.get();
        // adapterCatalog is set only once the catalogue, loaded in the background, has reached the
        // grid.
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return main.adapterCatalog != null;
            }
        });
        return main;
    }

    /** Runs the main looper while background work goes on, until the condition holds (10 s at most). */
    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // This allows a 10000 ms budget. Each pass idles the main looper so posted results arrive,
        // then sleeps 20 ms to let background threads move on.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            // Failing here ends the test with "timed out" instead of looping forever.
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The grid row that shows this title. */
    static View row(ActivityMain main, String title) {
        GridView grid = main.gridView;
        // Runs pending main-thread work first, so the children reflect the latest adapter data.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View row = grid.getChildAt(i);
            if (title.equals(text(row, R.id.caja_cat_titulo))) {
                return row;
            }
        }
        // Returns null when no laid-out row shows the title. Callers that use the result then fail
        // with a NullPointerException.
        return null;
    }

    /** The titles the grid shows, top to bottom. */
    static List<String> titles(ActivityMain main) {
        shadowOf(Looper.getMainLooper()).idle();
        List<String> titles = new ArrayList<String>();
        for (int i = 0; i < main.gridView.getChildCount(); i++) {
            View row = main.gridView.getChildAt(i);
            // Rows whose title is hidden are left out.
            if (row.findViewById(R.id.caja_cat_titulo).getVisibility() == View.VISIBLE) {
                titles.add(text(row, R.id.caja_cat_titulo));
            }
        }
        return titles;
    }

    static Magazine magazine(ActivityMain main, String title) {
        for (Magazine magazine : main.managerMagazines.getCatalog()) {
            if (magazine.getTitle().equals(title)) {
                return magazine;
            }
        }
        return null;
    }

    /** Taps the row's download / price / read button. */
    static void press(ActivityMain main, String title) {
        row(main, title).findViewById(R.id.caja_cat_btn_desc).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Whether the row shows its cover: the view keeps a drawable without a bitmap until then. */
    static boolean coverShown(View row) {
        // This throws ClassCastException if the view holds anything other than a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) row.findViewById(R.id.caja_cat_portada)).getDrawable()).getBitmap() != null;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** A finger down and up on the view, as its touch listener expects. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        // The down and the up carry the same timestamp, so the listener sees one tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
