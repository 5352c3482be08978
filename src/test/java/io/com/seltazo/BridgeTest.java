/*
 * Checks the prompt bridge end to end. A page on an app asset URL sends JSON arrays whose first
 * element picks the action, and Tong's answer is read back from the JsPromptResult. As these tests
 * use them, "1" is Alipay, "2" WeChat pay, "4" a download, "5" reads the stored id, "6" WeChat
 * login, "7" logout and "8" stores the id. The cases cover logged payment and login results, saved
 * download paths, empty answers on failure, an id that appears only after storage permission,
 * logout closing the page, and refusal of foreign URLs and malformed arrays.
 */
package io.com.seltazo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.webkit.JsPromptResult;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * A URL no other test class opens, so these pages have their own keys in WebviewList.
     */
    static final String PAGE = PagesTest.LOGIN + "?bridge";

    /**
     * Sends message as the page's script would, then waits for Tong to confirm the prompt; returns
     * its answer ("null" for a plain confirm, "cancelled" when cancelled), or null when it is never
     * answered.
     */
    static String prompt(MainActivity page, String url, String message) throws InterruptedException {
        final CountDownLatch confirmed = new CountDownLatch(1);
        final String[] answer = new String[1];
        JsPromptResult result = new JsPromptResult(r -> {
            // String.valueOf turns a null string result into "null", which keeps a plain confirm
            // apart from an answer of "".
            answer[0] = String.valueOf(((JsPromptResult) r).getStringResult());
            confirmed.countDown();
        });
        // The chrome client must claim the prompt, or the test fails here.
        assertTrue(shadowOf(page.webview).getWebChromeClient().onJsPrompt(page.webview, url, message, "", result));
        // Answered within 2 seconds gives the answer. Otherwise a cancel gives "cancelled", and
        // anything else gives null.
        return confirmed.await(2, TimeUnit.SECONDS) ? answer[0] : shadowOf(result).wasCancelled() ? "cancelled" : null;
    }

    @Test
    public void paymentsAndWechatLoginRunAndLogTheirAnswers() throws Exception {
        MainActivity page = PagesTest.page(PAGE);
        // Under Robolectric, the SDK's answer shows up only in the log, as resultStatus=6001.
        assertEquals("null", prompt(page, PAGE, "[\"1\",\"app_id=1&biz_content=x\"]"));
        assertTrue(ShadowLog.getLogsForTag("支付宝支付").get(0).msg.contains("resultStatus=6001"));

        // The pay parameters are escaped once more because they travel as a string element inside
        // the message array.
        String pay = "{\\\"appid\\\":\\\"wx1\\\",\\\"partnerid\\\":\\\"p\\\",\\\"prepayid\\\":\\\"pp\\\",\\\"package\\\":\\\"Sign=WXPay\\\","
                + "\\\"noncestr\\\":\\\"n\\\",\\\"timestamp\\\":\\\"1\\\",\\\"sign\\\":\\\"s\\\"}";
        assertEquals("null", prompt(page, PAGE, "[\"2\",\"" + pay + "\"]"));
        // Wxpay builds its API from the appid "wx1" in the parameters.
        assertEquals("sendReq:false", ShadowLog.getLogsForTag("微信支付").get(0).msg);

        // Login takes an empty argument.
        assertEquals("null", prompt(page, PAGE, "[\"6\",\"\"]"));
        assertEquals("sendReq:false", ShadowLog.getLogsForTag("微信登录").get(0).msg);
    }

    @Test
    public void depositSavesEachDownloadInVideoFolder() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setBody("first clip"));
        server.enqueue(new MockResponse().setBody("second clip"));
        MainActivity page = PagesTest.page(PAGE);
        // The bridge saves into a video folder under the app's external Downloads directory, as
        // the expected paths show.
        File folder = new File(page.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "video");

        // MockWebServer answers in the order responses were queued, so a.mp4 gets "first clip".
        String a = prompt(page, PAGE, "[\"4\",\"" + server.url("/a.mp4") + "\",\"a.mp4\"]");
        String b = prompt(page, PAGE, "[\"4\",\"" + server.url("/b.mp4") + "\",\"b.mp4\"]");
        assertEquals(new File(folder, "a.mp4").getPath(), a);
        assertEquals("first clip", new String(Files.readAllBytes(new File(a).toPath())));
        assertEquals(new File(folder, "b.mp4").getPath(), b);
        assertEquals("second clip", new String(Files.readAllBytes(new File(b).toPath())));
        server.shutdown();
    }

    @Test
    public void depositAnswersEmptyWhenDownloadFails() throws Exception {
        MockWebServer server = new MockWebServer();
        server.enqueue(new MockResponse().setResponseCode(404));
        MainActivity page = PagesTest.page(PAGE);
        assertEquals("", prompt(page, PAGE, "[\"4\",\"" + server.url("/gone.mp4") + "\",\"gone.mp4\"]"));
        // A string that isn't a URL also answers "" rather than leaving the prompt unanswered.
        assertEquals("", prompt(page, PAGE, "[\"4\",\"no address\",\"x.mp4\"]"));
        server.shutdown();
    }

    @Test
    public void storageIdIsWrittenOnceAfterPermissionAndReadByUuid() throws Exception {
        MainActivity page = PagesTest.page(PAGE);
        // Before anything is stored, reading the id answers empty.
        assertEquals("", prompt(page, PAGE, "[\"5\",\"\"]"));

        // Without storage permission, "8" only asks for it; reading still answers empty.
        assertEquals("null", prompt(page, PAGE, "[\"8\",\"\"]"));
        ShadowActivity.PermissionsRequest request = shadowOf(page).getLastRequestedPermission();
        assertNotNull(request);
        assertEquals("", prompt(page, PAGE, "[\"5\",\"\"]"));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(request.requestedPermissions);
        // Two grant results are passed, one for each permission the test expects the page to ask
        // for.
        page.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        String id = prompt(page, PAGE, "[\"5\",\"\"]");
        // Once permission is granted, an id of exactly 17 digits has been written.
        assertTrue(id, id.matches("\\d{17}"));

        Thread.sleep(1000);
        // After a one-second pause, a second "8" must leave the stored id unchanged.
        assertEquals("null", prompt(page, PAGE, "[\"8\",\"\"]"));
        assertEquals(id, prompt(page, PAGE, "[\"5\",\"\"]"));
    }

    @Test
    public void logoutClosesPageRegisteredUnderItsUrl() throws Exception {
        MainActivity page = PagesTest.page(PAGE + "&logout");
        // The page's own URL is the key that "7" closes.
        assertEquals("null", prompt(page, PAGE + "&logout", "[\"7\",\"\"]"));
        // The close is posted to the UI thread, so the looper must idle before the page reports
        // finishing.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.isFinishing());
    }

    @Test
    public void onlyWellFormedPromptsFromAppPagesReachTong() throws Exception {
        MainActivity page = PagesTest.page(PAGE);
        // A foreign site, a path climbing out of the asset folder and a null URL are each refused
        // without claiming the prompt.
        for (String url : new String[]{"https://example.com/", "file:///android_asset/../data/x.html", null}) {
            assertFalse(shadowOf(page.webview).getWebChromeClient().onJsPrompt(page.webview, url, "[\"7\",\"\"]", "", null));
        }
        // An unterminated array and an array missing its argument are both cancelled, and the
        // logout inside them never runs.
        assertEquals("cancelled", prompt(page, PAGE, "[\"7\""));
        assertEquals("cancelled", prompt(page, PAGE, "[\"7\"]"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(page.isFinishing());
    }
}
