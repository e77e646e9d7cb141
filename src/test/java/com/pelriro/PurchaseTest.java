/*
 * Checks paid magazines against the billing stub. The price that a paid row shows is the one the
 * product list gives. A purchase flow by default ends canceled, and leaves the magazine unbought
 * with nothing on disk. A flow that the test marks as paid buys the file and downloads it.
 */
package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Environment;

import com.pelriro.itfebooks.R;
import com.pelriro.util.IabHelper;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {

    @Test
    public void thePaidMagazineShowsItsPriceAndAFreeOneShowsFree() throws Exception {
        ActivityMain main = App.start();
        // The price holds a space. The billing stub splits each product line only at its first run
        // of whitespace, so the rest of the line, comma and euro sign included, is kept as the
        // price.
        assertEquals("2,99 €", App.text(App.row(main, "Tennis Monthly"), R.id.caja_cat_btn_desc));
        assertEquals(main.getString(R.string.gratis), App.text(App.row(main, "Coaching Review"), R.id.caja_cat_btn_desc));
    }

    @Test
    public void aPurchaseFlowEndsUnpaidAndDownloadsNothing() throws Exception {
        ActivityMain main = App.start();
        // Without a setNextPurchaseSucceeds call, the billing stub ends the flow as user-canceled,
        // with no Purchase.
        App.press(main, "Tennis Monthly");

        assertFalse(App.magazine(main, "Tennis Monthly").getPurchased());
        assertEquals(Magazine.NO_DOWNLOADED, App.magazine(main, "Tennis Monthly").getDescarga_completada());
        assertEquals(0, downloads(main).list().length);
        // The tapped-magazine key is expected to be set to an empty string, not removed; a missing
        // key would read as the null default and fail this check.
        assertEquals("", main.getSharedPreferences(ListAdapterCatalog.PREF_TAPPED, Context.MODE_PRIVATE)
                .getString(ListAdapterCatalog.PREF_TAPPED, null));
    }

    @Test
    public void aPaidPurchaseBuysAndDownloadsTheTappedMagazine() throws Exception {
        ActivityMain main = App.start();
        // This must come before the download: the stub reads and resets the flag when a flow
        // starts, so it covers exactly one purchase.
        IabHelper.setNextPurchaseSucceeds(true);
        DownloadTest.download(main, "Tennis Monthly");
        assertTrue(new File(downloads(main), "tennis-monthly-2.pdf").isFile());
        assertTrue(App.magazine(main, "Tennis Monthly").getPurchased());
        assertEquals(1, downloads(main).list().length);
    }

    /**
     * Any Context of the app gives the same folder, so the activity can be passed in.
     */
    static File downloads(Context context) {
        return context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
    }
}
