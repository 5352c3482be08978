/*
 * Drives the whole app under Robolectric from a script and prints what a user would see. A list of
 * activity controllers mirrors the task stack: open pushes each started screen, and follow runs
 * queued work, opens started screens, closes finished ones and resumes the screen below. follow
 * also grants each new permission request, plays the device's part for videos and reports new
 * toasts. Every scripted line is followed by follow, so the printout shows that line's effect.
 * Exceptions thrown on the main looper go to the app's default handler, and a killed process
 * empties the list, which ends the run.
 */
package io.com.seltazo;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.webkit.JsPromptResult;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The app's start, with Robolectric as the Android host: mvn -q test -Dtest=AppRun -Dprompts=FILE.
 * Builds Splash, lets its page finish loading and follows the app from screen to screen. Each line
 * of FILE: "[...]" is a prompt from the top page's script, "back" presses back, "#id" taps that
 * view, "wait N" lets N seconds pass, any other line is a link tapped on the top page.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    /** The length the device reads from a clip it can fetch (01:02:05). */
    static final int CLIP_MS = 3725000;

    /**
     * Open screens from bottom to top; the last entry is the top screen.
     */
    final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    /**
     * The last permission request granted, kept so follow answers each request only once.
     */
    ShadowActivity.PermissionsRequest answered;
    /**
     * How many toasts have already been printed, compared with ShadowToast's running count.
     */
    int toasts;

    @Test
    public void run() throws Exception {
        // Sends the app's Log output to stdout, where it mixes with the run's own lines.
        ShadowLog.stream = System.out;
        // Each clip the app opens gets its length and readiness from clip().
        ShadowMediaPlayer.setMediaInfoProvider(this::clip);
        open(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        Splash splash = (Splash) top();
        // Robolectric's WebView loads nothing, so the page-finished event Splash waits for is sent
        // by hand with the URL it last loaded.
        shadowOf(splash.webview).getWebViewClient().onPageFinished(splash.webview, shadowOf(splash.webview).getLastLoadedUrl());
        follow();
        String prompts = System.getProperty("prompts");
        // Without -Dprompts, only the start-up is replayed.
        for (String line : prompts == null ? Collections.<String>emptyList() : Files.readAllLines(Paths.get(prompts))) {
            if (screens.isEmpty()) {
                say("no screen left");
                return;
            }
            System.out.println("> " + line);
            Activity top = top();
            if (line.startsWith("[")) {
                // Prompt lines and link lines cast the top screen to MainActivity, so they need a
                // page on top.
                prompt((MainActivity) top, line);
            } else if (line.equals("back")) {
                top.onBackPressed();
            } else if (line.startsWith("#")) {
                // The name after "#" is looked up as an id resource in the app's package; for
                // example "#parent1" resolves to R.id.parent1.
                top.findViewById(top.getResources().getIdentifier(line.substring(1), "id", top.getPackageName())).performClick();
            } else if (line.startsWith("wait ")) {
                // Advances the main looper's clock and runs posted work that falls due; for
                // example "wait 3" covers 3 seconds.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(Long.parseLong(line.substring(5))));
            } else {
                WebView webview = ((MainActivity) top).webview;
                // Hands the line to the page's WebViewClient, as a tapped link would.
                shadowOf(webview).getWebViewClient().shouldOverrideUrlLoading(webview, line);
            }
            follow();
        }
    }

    Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    void open(Intent intent) throws Exception {
        if (!screens.isEmpty()) {
            // Pauses the screen underneath, as Android does when another activity covers it.
            screens.get(screens.size() - 1).pause();
        }
        // The class comes from the intent's component, so any explicitly started activity can be
        // built.
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        // setup takes the new activity through create, start, post-create, resume and visible.
        screens.add(Robolectric.buildActivity(type, intent).setup());
        Activity a = top();
        if (a instanceof Splash) {
            say("Splash loads " + shadowOf(((Splash) a).webview).getLastLoadedUrl());
        } else if (a instanceof MainActivity) {
            say("MainActivity shows " + shadowOf(((MainActivity) a).webview).getLastLoadedUrl() + " in parent1");
        } else if (a instanceof error) {
            // Prints only the first line of the shown text, so the stack trace stays out of the
            // printout.
            say("error shows: " + ((error) a).textView9.getText().toString().split("\n")[0]);
            // The error screen sends its report in the background and toasts the reply, so the run
            // waits for that toast.
            waitForToast();
        }
    }

    /** Runs what the app queued, opens what it started, closes what it finished. */
    void follow() throws Exception {
        idle();
        Intent intent;
        // Started intents are taken one at a time. Each new screen is idled at once, so anything
        // it starts is picked up in the same pass.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            if (intent.getComponent() == null) {
                continue; // the system's own screen, such as the permission request answered below
            }
            open(intent);
            idle();
        }
        if (screens.isEmpty()) {
            return;
        }
        Activity before = top();
        // Loops over a copy because screens is changed inside the loop.
        for (ActivityController<? extends Activity> screen : new ArrayList<>(screens)) {
            if (screen.get().isFinishing()) {
                say("closed " + screen.get().getClass().getSimpleName());
                screens.remove(screen);
                // Finishes the closed screen's lifecycle so it goes through its pause, stop and
                // destroy steps.
                screen.pause().stop().destroy();
            }
        }
        // The screen below is resumed only when the top screen closed; its resume is where the
        // page runs webviewFun(). The cast assumes that screen is a MainActivity.
        if (before.isFinishing() && !screens.isEmpty()) {
            screens.get(screens.size() - 1).resume();
            say("back on " + top().getClass().getSimpleName() + ", which runs " + shadowOf(((MainActivity) top()).webview).getLastEvaluatedJavascript());
        }
        if (screens.isEmpty()) {
            return;
        }
        ShadowActivity.PermissionsRequest request = shadowOf(top()).getLastRequestedPermission();
        // getLastRequestedPermission keeps returning the same request, so comparing by reference
        // with answered grants each request once.
        if (request != null && request != answered) {
            answered = request;
            say("permission asked, the user taps Allow");
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
            // One PERMISSION_GRANTED for each permission asked; two permissions give two entries.
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            top().onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        device();
        showToast();
    }

    /** As Android does, an exception thrown on the main thread goes to the default handler. */
    void idle() {
        try {
            // Robolectric rethrows an exception from a posted task out of idle().
            shadowOf(Looper.getMainLooper()).idle();
        } catch (RuntimeException e) {
            Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
            if (handler == null) {
                // With no handler installed, the run fails with the exception itself.
                throw e;
            }
            handler.uncaughtException(Looper.getMainLooper().getThread(), e);
            // The app's handler asks for a kill, and Robolectric only records it. The record is
            // cleared and every screen is dropped, so run stops before its next line.
            if (ShadowProcess.wasKilled(Process.myPid())) {
                say("process killed");
                ShadowProcess.clearKilledProcesses();
                screens.clear();
            }
        }
    }

    /** The device's part for each video: a surface for its TextureView, and a player error for a clip it can't fetch. */
    void device() {
        // Every fragment on the top screen is cast to VideoFragment.
        for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            VideoFragment v = (VideoFragment) f;
            // A surface is given only once per fragment, with a 1x1 size; VideoFragmentTest shows
            // the clip loading once this listener is called.
            if (v.textureView.getSurfaceTexture() == null) {
                v.textureView.setSurfaceTexture(new SurfaceTexture(0));
                v.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(v.textureView.getSurfaceTexture(), 1, 1);
                idle();
            }
            ShadowMediaPlayer player = shadowOf(v.player);
            // A negative preparation delay from clip() marks a clip that can't be fetched.
            // ShadowMediaPlayer then stays in PREPARING, so the error a real player would raise is
            // sent here.
            if (player.getState() == ShadowMediaPlayer.State.PREPARING && player.getMediaInfo().getPreparationDelay() < 0) {
                player.invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
            }
            RelativeLayout.LayoutParams box = v.layoutParams;
            say("VideoFragment: box at " + box.leftMargin + "," + box.topMargin + " size " + box.width + "x" + box.height
                    + ", " + text(v, R.id.s1) + " / " + text(v, R.id.s2) + (v.player.isPlaying() ? ", playing" : ", paused")
                    + (v.controls.getVisibility() == View.VISIBLE ? ", controls shown" : ", controls hidden")
                    + (v.button1.getVisibility() == View.VISIBLE ? ", retry shown" : "")
                    + (v.fullScreen == 1 ? ", full screen landscape" : ""));
        }
    }

    /**
     * Tells ShadowMediaPlayer what the device would find at source. Only a shown video's URL
     * containing "http" is probed, with a HEAD request; a status of 400 or more, or any failure
     * such as no connection within 2 seconds, gives MediaInfo(0, -1), a clip that never prepares.
     * Every other source gets CLIP_MS with no delay.
     */
    ShadowMediaPlayer.MediaInfo clip(DataSource source) {
        for (Fragment f : ((FragmentActivity) top()).getSupportFragmentManager().getFragments()) {
            String url = ((VideoFragment) f).videoUrl;
            if (url.contains("http") && DataSource.toDataSource(url).equals(source)) {
                try {
                    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                    c.setRequestMethod("HEAD");
                    c.setConnectTimeout(2000);
                    if (c.getResponseCode() >= 400) {
                        return new ShadowMediaPlayer.MediaInfo(0, -1);
                    }
                } catch (Exception e) {
                    return new ShadowMediaPlayer.MediaInfo(0, -1);
                }
            }
        }
        return new ShadowMediaPlayer.MediaInfo(CLIP_MS, 0);
    }

    void prompt(MainActivity page, String message) throws InterruptedException {
        // The confirm may come from another thread, so a latch and a one-slot array carry it back.
        final CountDownLatch confirmed = new CountDownLatch(1);
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> {
            answer[0] = ((JsPromptResult) r).getStringResult();
            confirmed.countDown();
        });
        String url = shadowOf(page.webview).getLastLoadedUrl();
        // A false return means the chrome client declined the prompt; BridgeTest shows this for
        // URLs outside the app's pages.
        if (!shadowOf(page.webview).getWebChromeClient().onJsPrompt(page.webview, url, message, "", result)) {
            say("left to the WebView's default handling");
        } else if (confirmed.await(5, TimeUnit.SECONDS)) {
            say("confirmed" + (answer[0] == null ? "" : ", answer: \"" + answer[0] + "\""));
        } else if (shadowOf(result).wasCancelled()) {
            say("cancelled");
        } else {
            say("no answer");
        }
    }

    void waitForToast() throws InterruptedException {
        // Polls up to 50 times, 100 ms apart, so about 5 seconds. It idles each time so a toast
        // posted from the reply's callback can be shown.
        for (int i = 0; i < 50 && ShadowToast.shownToastCount() == toasts; i++) {
            Thread.sleep(100);
            idle();
        }
    }

    void showToast() {
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            // Only the newest toast is printed, even if several were shown since the last check.
            say("toast: " + ShadowToast.getTextOfLatestToast().split("\n")[0]);
        }
    }

    static String text(VideoFragment v, int id) {
        return ((android.widget.TextView) v.view1.findViewById(id)).getText().toString();
    }

    static void say(String line) {
        // The "==" prefix sets the run's own lines apart from log output and from the "> " echo of
        // each script line.
        System.out.println("== " + line);
    }
}
