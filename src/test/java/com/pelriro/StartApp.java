package com.pelriro;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches ActivityMain under Robolectric with the backend stand-in,
 * lets the catalogue and its covers load, prints the titles the grid shows and saves a screenshot
 * to target/catalogue.png. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        final ActivityMain main = App.start();
        // Lets the two-second splash pass on Robolectric's clock, so no real time goes by.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        // Waits until the covers folder holds one file per catalogue magazine, so the screenshot
        // shows every cover. list() is null until the folder exists.
        App.waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                String[] covers = new File(main.getFilesDir(), "portadas").list();
                return covers != null && covers.length == main.adapterCatalog.magazineArray.size();
            }
        });
        for (String title : App.titles(main)) {
            System.out.println("Grid: " + title);
        }
        View screen = main.getWindow().getDecorView();
        // createBitmap throws if the window has not been laid out and has a width or height of
        // zero.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, and the target folder must already exist.
        FileOutputStream out = new FileOutputStream("target/catalogue.png");
        // PNG is lossless, so the quality of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screenshot: target/catalogue.png");
    }
}
