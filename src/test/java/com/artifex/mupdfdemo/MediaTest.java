/*
 * Drives the four media activities the reader opens from magazine links under Robolectric and
 * checks the path or URI their player or view receives. Before building an activity, each test
 * sets its static link, and sets the folder path too where the activity takes one. setUp gives
 * every shadow MediaPlayer media info, so any source can be prepared. It also creates the magazine
 * folder, where media() makes the empty files that local links name. Helper methods deliver the
 * surface callbacks and touches that Robolectric does not produce by itself.
 */
package com.artifex.mupdfdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.VideoView;

import com.pelriro.itfebooks.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** The players that the reader starts from a magazine's links, after their static setters. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest {
    private File folder;

    @Before
    public void setUp() throws Exception {
        // ShadowMediaPlayer needs MediaInfo for a data source before it can prepare it. This
        // provider gives every DataSource a 5000 ms duration and no preparation delay, so every
        // path the activities pass is playable.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(5000, 0);
            }
        });
        // Local links are resolved against this folder: the test at 130 expects folder +
        // "/clip.mp4" for a link ending in clip.mp4.
        folder = new File(RuntimeEnvironment.getApplication().getFilesDir(), "Dir_revista");
        folder.mkdirs();
    }

    /**
     * The file only has to exist, because the shadow player never reads its bytes. The returned
     * folder path ends in "/", the form passed to setRuta and setRutaRevista.
     */
    private String media(String name) throws Exception {
        new FileOutputStream(new File(folder, name)).close();
        return folder + "/";
    }

    @Test
    public void audioPlaysTheLinkedFileFromTheMagazineFolder() throws Exception {
        AudioActivity.setRuta(media("song.mp3"));
        AudioActivity.setLink("pspdfkit://localhost/Cache/magazines/revista/song.mp3");
        AudioActivity audio = Robolectric.buildActivity(AudioActivity.class).setup().get();
        // isPlaying is true only if the player prepared and started on the file that media()
        // created for the link's last segment.
        assertTrue(audio.isPlaying());
    }

    @Test
    public void videoPlaysALocalLinkFromTheMagazineFolder() {
        // No folder is set and clip.mp4 is never created, yet the VideoView still receives the
        // folder path joined with the link's file name.
        VideoActivity.setLink("pspdfkit://localhost/Cache/magazines/revista/clip.mp4");
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        assertEquals(folder + "/clip.mp4", shadowOf((VideoView) video.findViewById(R.id.vidview)).getVideoPath());
    }

    @Test
    public void videoPlaysARemoteLinkItselfWhenTheLookupFails() {
        VideoActivity.setLink("http://127.0.0.1/videos/clip.mp4");
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        VideoActivity video = Robolectric.buildActivity(VideoActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://127.0.0.1/videos/clip.mp4", shadowOf((VideoView) video.findViewById(R.id.vidview)).getVideoURIString());
    }

    @Test
    public void audioResumesAfterLeavingAndClosesOnAMissingFile() throws Exception {
        AudioActivity.setRuta(media("song.mp3"));
        AudioActivity.setLink("pspdfkit://localhost/Cache/magazines/revista/song.mp3");
        ActivityController<AudioActivity> audio = Robolectric.buildActivity(AudioActivity.class).setup();
        // The private field is read by reflection. ASSERT makes the shadow throw on any call the
        // player's current state forbids, so the lifecycle below fails if the activity calls the
        // player out of order.
        MediaPlayer player = ReflectionHelpers.getField(audio.get(), "mediaPlayer");
        shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
        audio.pause().stop().restart().start().resume();
        audio.get().start();
        assertTrue(audio.get().isPlaying());

        // gone.mp3 is never created. create() alone is enough for the activity to finish and show
        // a toast naming the file.
        AudioActivity.setLink("pspdfkit://localhost/Cache/magazines/revista/gone.mp3");
        assertTrue(Robolectric.buildActivity(AudioActivity.class).create().get().isFinishing());
        assertTrue(ShadowToast.getTextOfLatestToast().contains("gone.mp3"));
    }

    @Test
    public void video2PlaysALocalLinkHoldingEmbedFromItsFile() throws Exception {
        VideoActivity2.setRutaRevista(media("embed.mp4"));
        VideoActivity2.setLink("pspdfkit://localhost/Cache/magazines/revista/embed.mp4");
        assertTrue(video2WithSurface().isPlaying());
    }

    private static VideoActivity2 video2WithSurface() {
        // setup() alone does not make the activity play; playback waits for the surface callback
        // that surfaceCreated delivers.
        return surfaceCreated(Robolectric.buildActivity(VideoActivity2.class).setup().get());
    }

    /**
     * In Robolectric the fake holder does not invoke its callbacks by itself. Calling
     * surfaceCreated on each registered callback does the step a device would do once the surface
     * exists.
     */
    private static VideoActivity2 surfaceCreated(VideoActivity2 video) {
        SurfaceView surface = (SurfaceView) video.findViewById(R.id.vidview2);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return video;
    }

    @Test
    public void video2PlaysALocalFileOnItsSurface() throws Exception {
        VideoActivity2.setRutaRevista(media("clip.mp4"));
        VideoActivity2.setLink("pspdfkit://localhost/Cache/magazines/revista/clip.mp4");
        assertTrue(video2WithSurface().isPlaying());
    }

    @Test
    public void video2TouchShowsItsControllerAndANewSurfaceReplacesThePlayer() throws Exception {
        VideoActivity2.setRutaRevista(media("clip.mp4"));
        VideoActivity2.setLink("pspdfkit://localhost/Cache/magazines/revista/clip.mp4");
        VideoActivity2 video = video2WithSurface();
        touch(video);
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(video.mc);
        // The player is read by reflection before a second surfaceCreated. Reaching END afterwards
        // shows it was released while a new player took its place.
        MediaPlayer first = ReflectionHelpers.getField(video, "mp");
        surfaceCreated(video);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void video2WithAMissingFileSurvivesPauseResumeAndTouch() {
        // The folder is set but gone.mp4 never exists. The test has no assertion: it passes if the
        // surface callback, pause, resume and touch throw nothing.
        VideoActivity2.setRutaRevista(folder + "/");
        VideoActivity2.setLink("pspdfkit://localhost/Cache/magazines/revista/gone.mp4");
        ActivityController<VideoActivity2> video = Robolectric.buildActivity(VideoActivity2.class).setup();
        surfaceCreated(video.get());
        video.pause().resume();
        touch(video.get());
    }

    private static void touch(VideoActivity2 video) {
        long now = SystemClock.uptimeMillis();
        // Only ACTION_DOWN is delivered, and it goes straight to onTouchEvent rather than through
        // dispatch.
        video.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
    }

    @Test
    public void video2HandsAStreamToPlayVideoRemote() {
        VideoActivity2.setLink("pspdfkit://streaming/http://127.0.0.1/clip.mp4");
        VideoActivity2 video = video2WithSurface();
        assertEquals(PlayVideoRemote.class.getName(), shadowOf(video).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void playVideoRemotePlaysTheLinkWithoutItsPrefixes() {
        PlayVideoRemote.setLink("pspdfkit://streaming/http://127.0.0.1/clip.mp4");
        PlayVideoRemote video = Robolectric.buildActivity(PlayVideoRemote.class).setup().get();
        assertEquals("http://127.0.0.1/clip.mp4", shadowOf((VideoView) video.findViewById(R.id.VideoPlayerView)).getVideoPath());
    }
}
