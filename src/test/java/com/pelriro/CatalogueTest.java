/*
 * Starts the main screen against the backend the App helper launches and checks the catalogue
 * grid, its covers, the category and link dialogs, and empty, failed and partly broken feeds. Feed
 * tests swap DownloadMagazines' static readCatalogInfo by reflection and put the old value back in
 * finally, so a static value left behind cannot reach later tests.
 */
package com.pelriro;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.pelriro.backend.Backend;
import com.pelriro.itfebooks.R;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class CatalogueTest {

    @Test
    public void gridShowsTheDefaultCategoryNewestFirstWithDescriptionsAndCovers() throws Exception {
        final ActivityMain main = App.start();
        // The default category lists three titles, newest first; "Revista de Tenis" appears only
        // under "All" (see 527).
        assertEquals(Arrays.asList("Tennis Monthly", "Junior Guide", "Coaching Review"), App.titles(main));
        final View row = App.row(main, "Coaching Review");
        assertEquals("Drills for every level", App.text(row, R.id.caja_cat_descripcion));

        // Covers load in the background, so the row keeps a bitmap-less drawable until this
        // condition holds.
        App.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return App.coverShown(App.row(main, "Coaching Review"));
            }
        });
        assertTrue(new File(main.getFilesDir(), "portadas/coaching-review-1.jpg").isFile());
        BitmapDrawable cover = (BitmapDrawable) ((ImageView) App.row(main, "Coaching Review").findViewById(R.id.caja_cat_portada)).getDrawable();
        // The assertion expects the shown cover bitmap to be 90 pixels wide.
        assertEquals(90, cover.getBitmap().getWidth());
    }

    @Test
    public void categoriesOfferAllFirstThenSubcategoriesAndFilterTheGrid() throws Exception {
        ActivityMain main = App.start();
        App.tap(main.findViewById(R.id.categorias));
        AlertDialog categories = ShadowAlertDialog.getLatestAlertDialog();
        // "All" comes first, then one entry per category.
        assertArrayEquals(new CharSequence[] {"All", "English", "Español", "Français"}, shadowOf(categories).getItems());

        // Item 1 is "English". Its subcategories are compared as a set because their order is not
        // asserted, and "Junior" is clicked at whatever index it has.
        shadowOf(categories).clickOnItem(1);
        AlertDialog subcategories = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] offered = shadowOf(subcategories).getItems();
        assertEquals(new HashSet<CharSequence>(Arrays.asList("Coaching", "Junior")), new HashSet<CharSequence>(Arrays.asList(offered)));
        shadowOf(subcategories).clickOnItem(Arrays.asList(offered).indexOf("Junior"));
        assertEquals(Arrays.asList("Junior Guide"), App.titles(main));

        App.tap(main.findViewById(R.id.categorias));
        // Item 0, "All", removes the filter, and the Spanish title joins the three default ones.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        assertEquals(Arrays.asList("Tennis Monthly", "Junior Guide", "Coaching Review", "Revista de Tenis"), App.titles(main));
    }

    @Test
    public void aLinkOpensItsUrl() throws Exception {
        ActivityMain main = App.start();
        App.tap(main.findViewById(R.id.web));
        AlertDialog links = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(5, shadowOf(links).getItems().length);
        // Item 3 of the five links must open url_twitter_es as an ACTION_VIEW intent.
        shadowOf(links).clickOnItem(3);
        Intent opened = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(main.getString(R.string.url_twitter_es), opened.getDataString());
    }

    @Test
    public void anEmptyCatalogueFeedShowsTheNotFoundMessage() throws Exception {
        // "[]" is an empty catalogue, which must end in the catNotFound_Title message.
        Object cached = catalogueFeed("[]");
        try {
            ActivityMain main = App.start();
            AlertDialog message = ShadowAlertDialog.getLatestAlertDialog();
            assertNotNull(message);
            assertEquals(main.getString(R.string.catNotFound_Title), shadowOf(message).getMessage());
        } finally {
            catalogueFeed(cached);
        }
    }

    @Test
    public void aFailedFeedFetchIsTriedAgain() throws Exception {
        // With an empty cached feed the grid still shows the three default titles, so the activity
        // fetched the feed again.
        Object cached = catalogueFeed("");
        try {
            assertEquals(Arrays.asList("Tennis Monthly", "Junior Guide", "Coaching Review"), App.titles(App.start()));
        } finally {
            catalogueFeed(cached);
        }
    }

    @Test
    public void aCoverThatFailsToDownloadIsNotKept() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // The backend must run before leerJSON can read the real feed that the test edits.
        Backend.start(app);
        String catalogue = Utils.leerJSON(app.getString(R.string.urlInfo) + app.getString(R.string.backPressId));
        Object cached = catalogueFeed(catalogue.replace("tennis-monthly-2.jpg", "missing.jpg"));
        try {
            App.start();
            // A different cover is awaited, so the check below runs after cover downloads have
            // been underway.
            App.waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return new File(app.getFilesDir(), "portadas/coaching-review-1.jpg").isFile();
                }
            });
            // The check is that no file named tennis-monthly-2.jpg is left in portadas.
            assertFalse(new File(app.getFilesDir(), "portadas/tennis-monthly-2.jpg").exists());
        } finally {
            catalogueFeed(cached);
        }
    }

    /** Puts this text in the download's cached catalogue feed and gives back the text it replaces. */
    private static Object catalogueFeed(Object text) throws Exception {
        // readCatalogInfo is static, so get and set take null as their object.
        Field feed = DownloadMagazines.class.getDeclaredField("readCatalogInfo");
        feed.setAccessible(true);
        Object cached = feed.get(null);
        feed.set(null, text);
        return cached;
    }
}
