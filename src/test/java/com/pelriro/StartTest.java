/*
 * Checks start-up: right after App.start the splash shows and BroadcastService has been asked to
 * start, and the splash hides once two seconds of main-looper time have passed.
 */
package com.pelriro;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.pelriro.itfebooks.R;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void showsTheSplashForTwoSecondsAndStartsTheBroadcastService() throws Exception {
        ActivityMain main = App.start();
        View splash = main.findViewById(R.id.splash);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(BroadcastService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());

        // idleFor moves the paused looper's clock forward and runs whatever falls due, so work
        // delayed by up to two seconds runs without any real waiting.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.INVISIBLE, splash.getVisibility());
    }
}
