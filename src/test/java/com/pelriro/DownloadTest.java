/*
 * Presses a row's button and follows the download through its background work. download() waits up
 * to 10 s for the magazine's state to reach DOWNLOADED. background() reports which drawable
 * resource the button's background came from, which tells the download, wait and read states
 * apart. The tests cover a plain PDF, a zip unpacked to its PDF, a cancel before the work runs,
 * and a failed fetch.
 */
package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.Button;

import com.pelriro.itfebooks.R;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static void download(final ActivityMain main, final String title) throws Exception {
        App.press(main, title);
        App.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return App.magazine(main, title).getDescarga_completada() == Magazine.DOWNLOADED;
            }
        });
    }

    static int background(View row) {
        // getCreatedFromResId returns the resource id the drawable was inflated from, so the test
        // can compare it with R.drawable constants.
        return shadowOf(row.findViewById(R.id.caja_cat_btn_desc).getBackground()).getCreatedFromResId();
    }

    @Test
    public void aFreeMagazineDownloadsWithProgressAndTurnsToRead() throws Exception {
        ActivityMain main = App.start();
        download(main, "Coaching Review");
        View row = App.row(main, "Coaching Review");
        // The progress text with "MB de" stays on the row after completion.
        assertTrue(App.text(row, R.id.text_percentage).contains("MB de"));
        assertTrue(new File(PurchaseTest.downloads(main), "coaching-review-1.pdf").isFile());
        assertEquals(R.drawable.custom_button_see, background(row));
        // The read button shows only its background, with no text.
        assertEquals("", App.text(row, R.id.caja_cat_btn_desc));
    }

    @Test
    public void aZipEditionIsUnpackedToItsPdf() throws Exception {
        ActivityMain main = App.start();
        download(main, "Junior Guide");
        // Only the PDF remains, so the zip is not kept after unpacking.
        assertEquals(Arrays.asList("junior-guide-3.pdf"), Arrays.asList(PurchaseTest.downloads(main).list()));
        assertEquals(R.drawable.custom_button_see, background(App.row(main, "Junior Guide")));
    }

    @Test
    public void cancelPutsTheRowBackToDownload() throws Exception {
        final ActivityMain main = App.start();
        // Every cover is in first, so that no late refresh of the grid rebinds the row's button.
        App.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                for (int i = 0; i < main.gridView.getChildCount(); i++) {
                    if (!App.coverShown(main.gridView.getChildAt(i))) {
                        return false;
                    }
                }
                return true;
            }
        });
        // The paused executor queues AsyncTask work without running it. After the press the button
        // shows the wait text, and the cancel click lands before the download starts; runAll then
        // runs the queued work, which must respect the cancel.
        PausedExecutorService executor = new PausedExecutorService();
        ShadowPausedAsyncTask.overrideExecutor(executor);
        App.press(main, "Coaching Review");
        Button button = (Button) App.row(main, "Coaching Review").findViewById(R.id.caja_cat_btn_desc);
        assertEquals(main.getString(R.string.wait), button.getText().toString());

        button.performClick();
        executor.runAll();
        shadowOf(Looper.getMainLooper()).idle();
        View row = App.row(main, "Coaching Review");
        assertEquals(R.drawable.custom_button_download, background(row));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.caja_cat_progress).getVisibility());
        // A cancelled download leaves no PDF in the downloads folder.
        assertFalse(new File(PurchaseTest.downloads(main), "coaching-review-1.pdf").exists());
    }

    @Test
    public void aFailedDownloadPutsTheRowBackToDownload() throws Exception {
        ActivityMain main = App.start();
        String bucket = System.getProperty("s3.dir");
        // The property is pointed at the app's cache folder, and the test expects that to make the
        // fetch fail. The finally block restores the previous value.
        System.setProperty("s3.dir", main.getCacheDir().getPath());
        try {
            App.press(main, "Coaching Review");
            App.waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    // The wait ends on any state other than IN_PROGRESS; the row checks that
                    // follow decide whether the download failed.
                    return App.magazine(main, "Coaching Review").getDescarga_completada() != Magazine.IN_PROGRESS;
                }
            });
        } finally {
            System.setProperty("s3.dir", bucket);
        }
        View row = App.row(main, "Coaching Review");
        assertEquals(R.drawable.custom_button_download, background(row));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.caja_cat_progress).getVisibility());
    }
}
