/*
 * Follows a crash from the default handler to the error screen and its report. A MockWebServer set
 * as the JVM's HTTP proxy receives the error screen's GET, so the request line with its encoded
 * body can be checked, and its reply is expected back as a toast.
 */
package io.com.seltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.Process;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CrashReportTest {
    MockWebServer server = new MockWebServer();

    /** The server stands for api.example, reached through OkHttp's proxy setting. */
    @Before
    public void reportServer() throws Exception {
        server.start();
        // OkHttp's default proxy selector reads these properties. Plain http requests then go to
        // the mock server with the full URL in the request line.
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    @After
    public void noProxy() throws Exception {
        // Cleared after each test so later tests in the same JVM don't use the proxy.
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.shutdown();
    }

    @Test
    public void crashOpensErrorScreenWhichReportsAndToastsReply() throws Exception {
        server.enqueue(new MockResponse().setBody("report 1 recorded"));
        // A page is set up first; a default handler must be installed by then, or the next line
        // fails on null.
        PagesTest.page(PagesTest.LOGIN + "?crash");
        // Calls the handler directly, as the runtime would for an uncaught exception on the main
        // thread.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Looper.getMainLooper().getThread(), new IllegalStateException("boom"));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // Robolectric only records the kill, so the started intent can still be read.
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(error.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        String text = intent.getStringExtra("url1");
        // The trace starts with the exception's toString and a newline, as printStackTrace writes
        // it.
        assertTrue(text, text.startsWith("java.lang.IllegalStateException: boom\n"));

        error screen = Robolectric.buildActivity(error.class, intent).setup().get();
        // The screen shows a fixed contact prefix followed by the full trace.
        assertEquals("请与客服联系，客服微信号：demo_support01,错误信息:" + text, screen.textView9.getText().toString());
        assertTrue(server.takeRequest(5, TimeUnit.SECONDS).getRequestLine()
                .startsWith("GET http://api.example/admin/reg.php?aaa=30000&body=java.lang.IllegalStateException%3A-boom%0A"));
        // Waits up to about 5 seconds for the reply's toast, idling so posted work runs.
        for (int i = 0; i < 50 && !"report 1 recorded".equals(ShadowToast.getTextOfLatestToast()); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("report 1 recorded", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportTextHasSpacesAsHyphensAndIsEncoded() throws Exception {
        server.enqueue(new MockResponse());
        // Worked case for "a b&c=d/é": the space becomes "-", "&", "=" and "/" become %26, %3D and
        // %2F, and "é" becomes its UTF-8 bytes %C3%A9.
        Robolectric.buildActivity(error.class, new Intent().putExtra("url1", "a b&c=d/é")).setup();
        assertEquals("GET http://api.example/admin/reg.php?aaa=30000&body=a-b%26c%3Dd%2F%C3%A9 HTTP/1.1",
                server.takeRequest(5, TimeUnit.SECONDS).getRequestLine());
    }
}
