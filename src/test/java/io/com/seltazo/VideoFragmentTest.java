/*
 * Checks the video fragment that a page opens with action "3". Before each test, a page sends
 * MESSAGE through the bridge, and ShadowMediaPlayer is told the clip lasts 3725000 ms and prepares
 * at once. surfaceReady then plays the device's part, after which the clip is loaded. The tests
 * cover the box's placement and scaling, play and pause, the controls toggle, the clock and seek
 * bar, the loading notice, retry after an error, and full-screen landscape.
 */
package io.com.seltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class VideoFragmentTest {
    static final String CLIP = "http://127.0.0.1/clip.mp4";
    /**
     * After the action and URL, the assertions below read the numbers as 10 top, 20 left, 940 the
     * height they are scaled against, 300 width and 150 height; the 200 isn't checked here.
     */
    static final String MESSAGE = "[\"3\",\"" + CLIP + "\",\"10\",\"20\",\"200\",\"940\",\"300\",\"150\"]";

    ActivityController<MainActivity> controller;
    MainActivity page;
    VideoFragment video;

    /** A page sends action "3" through Tong, and the fragment is shown over it. */
    @Before
    public void showVideo() throws Exception {
        // The clip's MediaInfo is 3725000 ms long with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(CLIP), new ShadowMediaPlayer.MediaInfo(3725000, 0));
        String url = PagesTest.LOGIN + "?video";
        controller = Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("url1", url)).setup();
        page = controller.get();
        assertEquals("null", BridgeTest.prompt(page, url, MESSAGE));
        // Runs the fragment transaction the bridge posted.
        idle();
        video = (VideoFragment) page.getSupportFragmentManager().getFragments().get(0);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device hands the TextureView its surface, and the player loads the clip. */
    void surfaceReady() {
        video.textureView.setSurfaceTexture(new SurfaceTexture(0));
        video.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(video.textureView.getSurfaceTexture(), 1, 1);
        idle();
    }

    String text(int id) {
        return ((TextView) video.getView().findViewById(id)).getText().toString();
    }

    int icon() {
        return shadowOf(video.play1.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void videoPlaysInBoxPlacedFromMessageOverPage() {
        assertSame(page.findViewById(R.id.parent1), video.getView().getParent());
        DisplayMetrics dm = page.getResources().getDisplayMetrics();
        // On a screen 1920 pixels high, scale is 1920/940 ≈ 2.0426. That gives left (int)40.85 =
        // 40, top (int)20.43 = 20, width (int)612.77 + 1 = 613 and height (int)306.38 + 1 = 307.
        double scale = (double) dm.heightPixels / 940;
        assertEquals((int) (20 * scale), video.layoutParams.leftMargin);
        assertEquals((int) (10 * scale), video.layoutParams.topMargin);
        assertEquals((int) (300 * scale) + 1, video.layoutParams.width);
        assertEquals((int) (150 * scale) + 1, video.layoutParams.height);

        surfaceReady();
        // 3725000 ms shown as hours, minutes and seconds.
        assertEquals("01:02:05", text(R.id.s2));
        video.play1.performClick();
        assertTrue(video.player.isPlaying());
        assertEquals(R.drawable.stop, icon());
        video.play1.performClick();
        assertFalse(video.player.isPlaying());
        assertEquals(R.drawable.play, icon());

        // A tap on the video toggles the controls between INVISIBLE and VISIBLE.
        video.textureView.performClick();
        assertEquals(View.INVISIBLE, video.controls.getVisibility());
        video.textureView.performClick();
        assertEquals(View.VISIBLE, video.controls.getVisibility());

        video.play1.performClick();
        // Pausing the activity pauses playback. destroy then releases the player and sets the
        // field to null.
        controller.pause();
        assertFalse(video.player.isPlaying());
        controller.stop().destroy();
        assertNull(video.player);
    }

    @Test
    public void timeAndSeekBarFollowPlaybackAndDragSeeksAndEndLetsPlayAgain() {
        surfaceReady();
        video.play1.performClick();
        // After 3.5 s the clock shows 3 whole seconds, and the bar's maximum is the clip length in
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3500));
        SeekBar bar = video.getView().findViewById(R.id.SeekBar);
        assertEquals("00:00:03", text(R.id.s1));
        assertEquals(3725000, bar.getMax());
        assertTrue(bar.getProgress() >= 3000);

        // A drag made by the user (fromUser true) seeks the player to that progress.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3600000, true);
        idle();
        assertEquals(3600000, video.player.getCurrentPosition());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        // 1.1 s after the seek to 3600000 ms, the clock reads 01:00:0x.
        assertTrue(text(R.id.s1), text(R.id.s1).startsWith("01:00:0"));
        assertTrue(bar.getProgress() >= 3600000);

        // Seeking to 1 s before the end and waiting 2.5 s reaches the end. The icon goes back to
        // play, and handler1 has no pending message 1, so the update tick has stopped.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 3724000, true);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        assertEquals(R.drawable.play, icon());
        assertFalse(video.handler1.hasMessages(1));
        // Play after the end starts again.
        video.play1.performClick();
        assertTrue(video.player.isPlaying());
    }

    @Test
    public void beforeLoadingPlayShowsNoticeAndBarTakesNoDrag() {
        video.play1.performClick();
        // Before the surface arrives, play only shows the loading notice.
        assertEquals("正在加载，请稍等", ShadowToast.getTextOfLatestToast());
        assertFalse(video.player.isPlaying());
        SeekBar bar = video.getView().findViewById(R.id.SeekBar);
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0);
        // The bar's touch listener consumes touches (true) while the clip isn't ready, which
        // blocks drags. Afterwards it returns false, so the SeekBar handles them.
        assertTrue(shadowOf(bar).getOnTouchListener().onTouch(bar, down));

        surfaceReady();
        assertFalse(shadowOf(bar).getOnTouchListener().onTouch(bar, down));
    }

    @Test
    public void playerErrorShowsRetryWhichLoadsAgain() {
        surfaceReady();
        video.play1.performClick();
        // -1004 is MediaPlayer.MEDIA_ERROR_IO. An error during playback shows the retry button and
        // resets the icon.
        shadowOf(video.player).invokeErrorListener(1, -1004);
        assertEquals(View.VISIBLE, video.button1.getVisibility());
        assertEquals(R.drawable.play, icon());

        // Retry hides the button and prepares again; after idling, the player is PREPARED and can
        // play.
        video.button1.performClick();
        assertEquals(View.GONE, video.button1.getVisibility());
        idle();
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(video.player).getState());
        video.play1.performClick();
        assertTrue(video.player.isPlaying());
    }

    @Test
    public void setMaxGoesFullScreenLandscapeAndBack() {
        surfaceReady();
        DisplayMetrics dm = page.getResources().getDisplayMetrics();
        // Full screen turns the screen to landscape and swaps the box's sides. The box takes the
        // portrait height as its width and the portrait width as its height, with no margin.
        video.fullScreenButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, page.getRequestedOrientation());
        assertTrue((page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(dm.heightPixels, video.layoutParams.width);
        assertEquals(dm.widthPixels, video.layoutParams.height);
        assertEquals(0, video.layoutParams.leftMargin);

        // A second click restores portrait, clears FLAG_FULLSCREEN and brings back the scaled box
        // from MESSAGE.
        video.fullScreenButton.performClick();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, page.getRequestedOrientation());
        assertEquals(0, page.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
        double scale = (double) dm.heightPixels / 940;
        assertEquals((int) (300 * scale) + 1, video.layoutParams.width);
        assertEquals((int) (20 * scale), video.layoutParams.leftMargin);
    }
}
