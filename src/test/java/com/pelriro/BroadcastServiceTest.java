/*
 * Checks how BroadcastService handles a finished DownloadManager download. download() writes a zip
 * and registers a provider that serves it. It then starts the service twice and records download
 * 42 as pending for "revista". It sends ACTION_PASA_DATOS with the zip name and id, then the
 * completion broadcast, and waits for a RELOAD broadcast. The tests then inspect Dir_revista, the
 * pending entry and the NUEVA_DESCARGA extra.
 */
package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BroadcastServiceTest {

    /** The DownloadManager's provider: every download id opens the file the test downloaded. */
    public static class Downloads extends ContentProvider {
        static File downloaded;

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // The URI and mode are ignored, so every download id opens the same test file,
            // read-only.
            return ParcelFileDescriptor.open(downloaded, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /** Starts the service twice, as two starts of ActivityMain do, and downloads a zip holding these entries as download 42 of this name. */
    private static Application download(String name, String... entries) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // A single static file is shared by the provider and download(), so each call overwrites
        // the previous zip.
        Downloads.downloaded = new File(app.getCacheDir(), "download");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(Downloads.downloaded));
        for (String entry : entries) {
            zip.putNextEntry(new ZipEntry(entry));
            // Each entry gets the same 8 bytes "%PDF-1.4", enough for the unpacked file to exist.
            zip.write("%PDF-1.4".getBytes("UTF-8"));
        }
        zip.close();
        // The authority "downloads" is the one under which this provider answers content URIs.
        Robolectric.setupContentProvider(Downloads.class, "downloads");
        // The service is started twice; the test at 437 expects a single ACTION_PASA_DATOS
        // receiver, so a repeated start must not register another one.
        Robolectric.buildService(BroadcastService.class).create().startCommand(0, 1).startCommand(0, 2);
        // The pending entry maps the id "42" to the magazine "revista"; the test at 441 expects it
        // removed once the download is handled.
        app.getSharedPreferences(ActivityMain.PREF_DESACARGANDO, Context.MODE_PRIVATE).edit().putString("42", "revista").commit();

        app.sendBroadcast(new Intent(ActivityMain.ACTION_PASA_DATOS)
                .putExtra(ActivityMain.DIFUSION_NOMBRE_ZIP, name)
                .putExtra(ActivityMain.DIFUSION_REFERENCIA, 42L));
        // Idling lets the service's receiver take the zip name and id before the completion
        // broadcast arrives.
        shadowOf(Looper.getMainLooper()).idle();
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 42L));
        // The copy and unpacking may run off the main thread, so this waits up to 10 s until a
        // RELOAD broadcast has been sent.
        App.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return reload(app) != null;
            }
        });
        return app;
    }

    private static Intent reload(Application app) {
        // Returns the first RELOAD intent the app has broadcast, or null if none has been sent
        // yet.
        for (Intent intent : shadowOf(app).getBroadcastIntents()) {
            if (ActivityMain.RELOAD.equals(intent.getAction())) {
                return intent;
            }
        }
        return null;
    }

    @Test
    public void aCompletedDownloadIsCopiedUnpackedAndAnnounced() throws Exception {
        Application app = download("revista.zip", "revista.pdf");
        assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(ActivityMain.ACTION_PASA_DATOS)).size());
        File folder = new File(app.getFilesDir(), "Dir_revista");
        assertTrue(new File(folder, "revista.zip").isFile());
        assertTrue(new File(folder, "revista.pdf").isFile());
        assertFalse(app.getSharedPreferences(ActivityMain.PREF_DESACARGANDO, Context.MODE_PRIVATE).contains("42"));
        assertEquals(Arrays.asList("revista"), reload(app).getStringArrayListExtra(ActivityMain.NUEVA_DESCARGA));
    }

    @Test
    public void aZipWhoseEntryLeavesTheFolderIsNotUnpacked() throws Exception {
        // One entry climbs out of the folder. Afterwards the folder holds only the copied zip, so
        // not even revista.pdf was unpacked, and nothing was written beside the folder.
        Application app = download("revista.zip", "revista.pdf", "../fuera.pdf");
        assertEquals(Arrays.asList("revista.zip"), Arrays.asList(new File(app.getFilesDir(), "Dir_revista").list()));
        assertFalse(new File(app.getFilesDir(), "fuera.pdf").exists());
    }

    @Test
    public void aDownloadNamedWithoutADotIsCopiedAndAnnounced() throws Exception {
        // There are no entries and the name has no dot; the download is still copied under that
        // name and announced.
        Application app = download("revista");
        assertTrue(new File(app.getFilesDir(), "Dir_revista/revista").isFile());
        assertEquals(Arrays.asList("revista"), reload(app).getStringArrayListExtra(ActivityMain.NUEVA_DESCARGA));
    }
}
