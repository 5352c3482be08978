/*
 * Checks navigation between pages. Splash loads the login asset and opens it in a MainActivity
 * only after the page finishes loading. A page's WebView fills parent1 at screen size, and a
 * second page under the same URL finishes the first. Links open new pages with slide animations
 * and an empty link opens nothing, and a shown page calls webviewFun().
 */
package io.com.seltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.DisplayMetrics;
import android.webkit.WebViewClient;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PagesTest {
    static final String LOGIN = "file:///android_asset/www/login.html";

    /** A page as Splash or a link opens it; WebviewList outlives a test, so each test takes its own URL. */
    static MainActivity page(String url) {
        // setup takes the page through its full lifecycle to resumed and visible.
        return Robolectric.buildActivity(MainActivity.class, new Intent().putExtra("url1", url)).setup().get();
    }

    @Test
    public void splashOpensLoginPageOnceItHasLoaded() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(LOGIN, shadowOf(splash.webview).getLastLoadedUrl());
        // Nothing is started while the page is still loading.
        assertNull(shadowOf(splash).getNextStartedActivity());

        shadowOf(splash.webview).getWebViewClient().onPageFinished(splash.webview, LOGIN);
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LOGIN, next.getStringExtra("url1"));
        assertTrue(splash.isFinishing());
    }

    @Test
    public void pageFillsParent1AndSecondPageUnderSameUrlFinishesFirst() {
        MainActivity first = page(LOGIN + "?same");
        assertEquals(LOGIN + "?same", shadowOf(first.webview).getLastLoadedUrl());
        assertSame(first.findViewById(R.id.parent1), first.webview.getParent());
        DisplayMetrics dm = first.getResources().getDisplayMetrics();
        // Width and height come from the display metrics, in pixels.
        assertEquals(dm.widthPixels, first.webview.getLayoutParams().width);
        assertEquals(dm.heightPixels, first.webview.getLayoutParams().height);

        // The same URL key: the newer page stays and the older one is finished.
        MainActivity second = page(LOGIN + "?same");
        assertTrue(first.isFinishing());
        assertFalse(second.isFinishing());
    }

    @Test
    public void linkOpensNewPageAndEmptyLinkDoesNothing() {
        MainActivity page = page(LOGIN + "?links");
        WebViewClient client = shadowOf(page.webview).getWebViewClient();
        assertTrue(client.shouldOverrideUrlLoading(page.webview, LOGIN + "?next"));
        Intent next = shadowOf(page).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LOGIN + "?next", next.getStringExtra("url1"));
        // Opening a page plays R.anim.left for the new page while this page uses R.anim.stay.
        assertEquals(R.anim.left, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
        assertEquals(R.anim.stay, shadowOf(page).getPendingTransitionExitAnimationResourceId());

        // An empty link is still consumed (true) but starts nothing.
        assertTrue(client.shouldOverrideUrlLoading(page.webview, ""));
        assertNull(shadowOf(page).getNextStartedActivity());

        page.finish();
        // Finishing a page plays R.anim.right.
        assertEquals(R.anim.right, shadowOf(page).getPendingTransitionEnterAnimationResourceId());
    }

    @Test
    public void pageShownAgainRunsItsWebviewFun() {
        MainActivity page = page(LOGIN + "?resume");
        // The resume inside setup is enough to run the script.
        assertEquals("webviewFun()", shadowOf(page.webview).getLastEvaluatedJavascript());
    }
}
