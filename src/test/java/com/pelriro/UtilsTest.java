/*
 * Exercises Utils on the application's files folder: reading a stored key file, unpacking a zip
 * with nested folders, and asking for a category that Utils doesn't know.
 */
package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void filesAreReadAndUnpackedWhole() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Utils utils = new Utils(app);
        FileOutputStream id = new FileOutputStream(new File(app.getFilesDir(), "androidID.txt"));
        // The trailing newline must be dropped: getPass should give "clave", not "clave\n".
        id.write("clave\n".getBytes("UTF-8"));
        id.close();
        assertEquals("clave", utils.getPass(app.getFilesDir().getPath()));

        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(app.getFilesDir(), "revista.zip")));
        // A folder entry plus a file two levels down checks that unpacking creates the folders the
        // entries need; one byte is enough to make a real file.
        zip.putNextEntry(new ZipEntry("media/"));
        zip.putNextEntry(new ZipEntry("media/video/clip.mp4"));
        zip.write(1);
        zip.close();
        // The trailing slash matters, because the check below builds the file path by plain
        // concatenation.
        String folder = app.getFilesDir() + "/";
        assertTrue(utils.unpackZip(folder, "revista.zip"));
        assertTrue(new File(folder + "media/video/clip.mp4").isFile());
    }

    @Test
    public void anUnknownCategoryHasNoSubcategories() {
        Utils utils = new Utils(RuntimeEnvironment.getApplication());
        // An unknown category gives null from formatSubcategories but an empty array, not null,
        // from getSubcategories.
        assertNull(utils.formatSubcategories("Golf"));
        assertEquals(0, utils.getSubcategories("Golf").length);
    }
}
