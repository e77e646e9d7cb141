/*
 * Drives the library screen under Robolectric: magazines are downloaded through DownloadTest's
 * helper, LibraryActivity is built from the intent that the main screen fires, and its grid cells
 * are read back. openLibrary and covers are the steps the tests share. shownByReader checks the
 * reader by building MuPDFActivity from the started intent and reading the only view it shows.
 */
package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.artifex.mupdfdemo.MuPDFActivity;
import com.pelriro.backend.Backend;
import com.pelriro.itfebooks.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LibraryTest {

    /**
     * Asserts that the intent targets the reader, then builds the reader and returns the text of
     * the content view's first child. With the MuPDFActivity shown here, that text is the last
     * path segment of the intent's data, or empty when the intent has no data.
     */
    static String shownByReader(Intent intent) {
        assertEquals(MuPDFActivity.class.getName(), intent.getComponent().getClassName());
        MuPDFActivity reader = Robolectric.buildActivity(MuPDFActivity.class, intent).setup().get();
        return ((TextView) ((ViewGroup) reader.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
    }

    @Test
    public void aDownloadedMagazineOpensInTheReader() throws Exception {
        ActivityMain main = App.start();
        DownloadTest.download(main, "Coaching Review");
        App.press(main, "Coaching Review");
        // Takes and removes an intent that Robolectric recorded as started from main; this is null
        // if nothing was started, and the next line would then throw.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(App.magazine(main, "Coaching Review").getPathOnDevice(), intent.getDataString());
        // The reader shows only the last segment of the path, so this checks the file name that
        // the magazine's on-device path ends in.
        assertEquals("coaching-review-1.pdf", shownByReader(intent));
    }

    /**
     * Each call builds a fresh activity through the full setup, so a library opened before later
     * downloads has to be opened again to see them.
     */
    static LibraryActivity openLibrary(ActivityMain main) {
        App.tap(main.findViewById(R.id.library_button));
        Intent intent = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(LibraryActivity.class, intent).setup().get();
    }

    /** The library's cells that show a magazine. */
    static List<View> covers(LibraryActivity library) {
        // Runs the queued main-looper work so that grid updates posted by earlier steps land
        // before the children are read.
        shadowOf(Looper.getMainLooper()).idle();
        List<View> covers = new ArrayList<View>();
        for (int i = 0; i < library.gridView.getChildCount(); i++) {
            View cover = library.gridView.getChildAt(i).findViewById(R.id.caja_lib_portada);
            // A cell whose cover is not VISIBLE holds no magazine and is skipped; every child must
            // carry caja_lib_portada, or the call on a null view throws.
            if (cover.getVisibility() == View.VISIBLE) {
                covers.add(cover);
            }
        }
        return covers;
    }

    @Test
    public void theLibraryListsEditsDeletesAndOpensTheDownloadedMagazines() throws Exception {
        ActivityMain main = App.start();
        LibraryActivity library = openLibrary(main);
        // The sub bar's visibility tracks an empty library: VISIBLE with none, INVISIBLE once
        // magazines are there, and VISIBLE again after the last one is removed.
        assertEquals(View.VISIBLE, library.findViewById(R.id.sub_bar).getVisibility());
        assertEquals(0, covers(library).size());

        DownloadTest.download(main, "Coaching Review");
        DownloadTest.download(main, "Junior Guide");
        library = openLibrary(main);
        assertEquals(View.INVISIBLE, library.findViewById(R.id.sub_bar).getVisibility());
        List<View> covers = covers(library);
        assertEquals(2, covers.size());
        // A non-null drawable shows that the first cover got an image, not just a visible slot.
        assertNotNull(((ImageView) covers.get(0)).getDrawable());

        // Outside edit mode a click on a cover starts the reader.
        covers.get(0).performClick();
        assertEquals(MuPDFActivity.class.getName(), shadowOf(library).getNextStartedActivity().getComponent().getClassName());

        App.tap(library.findViewById(R.id.edit_button));
        Button edit = (Button) library.findViewById(R.id.edit_button);
        assertEquals(library.getString(R.string.txt_button_done), edit.getText().toString());
        // The remove view is found in the cover's parent cell, since covers() returns the cover
        // views themselves.
        View remove = ((View) covers(library).get(0).getParent()).findViewById(R.id.remove_view);
        assertEquals(View.VISIBLE, remove.getVisibility());

        // In edit mode a click deletes that magazine: the grid and the downloads folder both drop
        // to one. covers() is called afresh each time because the grid's children change.
        covers(library).get(0).performClick();
        assertEquals(1, covers(library).size());
        assertEquals(1, PurchaseTest.downloads(main).list().length);
        covers(library).get(0).performClick();
        assertEquals(0, covers(library).size());
        assertEquals(View.VISIBLE, library.findViewById(R.id.sub_bar).getVisibility());
        // Removing the last magazine also leaves edit mode, so the button reads edit again.
        assertEquals(library.getString(R.string.txt_button_edit), edit.getText().toString());

        // The old adapter is kept so the test can show that returning from the library, by
        // finishing it and then pausing and resuming main through App.controller, gives main a new
        // adapterCatalog.
        ListAdapterCatalog before = main.adapterCatalog;
        App.tap(library.findViewById(R.id.catalog_button));
        assertTrue(library.isFinishing());
        App.controller.pause().resume();
        assertNotSame(before, main.adapterCatalog);
    }

    @Test
    public void backFromTheLibraryBeforeTheCatalogueIsReadTheMainScreenStays() throws Exception {
        Backend.start(RuntimeEnvironment.getApplication());
        // With the paused executor, AsyncTasks are queued but never run, so the catalogue is still
        // unread when the library returns.
        ShadowPausedAsyncTask.overrideExecutor(new PausedExecutorService());
        ActivityMain main = Robolectric.buildActivity(ActivityMain.class).setup().get();
        LibraryActivity library = openLibrary(main);
        App.tap(library.findViewById(R.id.catalog_button));
        // receiveResult finds the request code by matching the intent that main started, so it
        // must be the library's own intent. A canceled result stands in for pressing back.
        shadowOf(main).receiveResult(library.getIntent(), Activity.RESULT_CANCELED, null);
        assertFalse(main.isFinishing());
    }
}
