/*
 * Carries out the native actions a web page asks for: Alipay and WeChat payment, WeChat login,
 * showing a video over the page, downloading a file, reading a stored order number, closing a page
 * and calling back into the page's script. Each method takes its inputs as strings plus the
 * hosting activity, and the class keeps no state beyond the WeChat app id. Methods that change
 * views post their work with runOnUiThread. AlipayM, Deposit and Uuid block on I/O where they are
 * called. A failed download or read answers with an empty string.
 */
package io.com.seltazo;

import android.app.Activity;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.webkit.WebView;

import androidx.fragment.app.FragmentActivity;

import com.alipay.sdk.app.PayTask;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.util.Map;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okio.BufferedSink;
import okio.BufferedSource;
import okio.Okio;

/**
 * The app's side of the page bridge: Tong calls these on its worker thread.
 */
public class AndroidJs {
    //微信开放平台的AppID（占位值）
    static final String WX_APP_ID = "wx0000000000000000";

    //支付宝支付，须在子线程中调用
    public void AlipayM(String orderInfo, Activity activity) {
        // payV2 blocks until the payment flow ends and returns its outcome as a map. The outcome
        // is only logged, so the page gets nothing back; BridgeTest looks for resultStatus in this
        // log line.
        PayTask alipay = new PayTask(activity);
        Map<String, String> result = alipay.payV2(orderInfo, true);
        Log.d("支付宝支付", result.toString());
    }

    //微信支付，params为服务端返回的支付参数
    public void Wxpay(String params, Activity activity) {
        try {
            // Every key below is required. getString throws JSONException on a missing key, and so
            // does a params string that isn't JSON; the catch then skips sendReq, so no request is
            // sent.
            JSONObject json = new JSONObject(params);
            PayReq req = new PayReq();
            req.appId = json.getString("appid");
            req.partnerId = json.getString("partnerid");
            req.prepayId = json.getString("prepayid");
            // The field is packageValue because "package" is a Java keyword.
            req.packageValue = json.getString("package");
            req.nonceStr = json.getString("noncestr");
            req.timeStamp = json.getString("timestamp");
            req.sign = json.getString("sign");
            // The API is created with the appid from the server's parameters, not WX_APP_ID.
            // sendReq's boolean is only logged; BridgeTest sees "sendReq:false" under Robolectric.
            IWXAPI api = WXAPIFactory.createWXAPI(activity, req.appId);
            Log.d("微信支付", "sendReq:" + api.sendReq(req));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    //在页面上显示视频，data为整条消息
    public void Video(final String message, final FragmentActivity activity) {
        // Fragment transactions must run on the main thread, so the work is posted there.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                VideoFragment fragment = new VideoFragment();
                Bundle bundle = new Bundle();
                // The fragment gets the whole bridge message and reads the URL and the box numbers
                // from it itself.
                bundle.putString("data", message);
                fragment.setArguments(bundle);
                // add does not remove anything, so each call stacks another fragment in parent1
                // over the page.
                activity.getSupportFragmentManager().beginTransaction().add(R.id.parent1, fragment).commit();
            }
        });
    }

    //下载url到folder/name，返回文件路径，失败返回""
    public String Deposit(String folder, String url, String name, Activity activity) {
        // Okio.sink opens the file without append, so an existing file with the same name is
        // overwritten.
        File file = new File(folder, name);
        // The result of mkdirs is ignored. If the folder can't be made, opening the sink fails and
        // the catch answers "".
        file.getParentFile().mkdirs();
        // execute blocks the calling thread, and try-with-resources closes the response on every
        // path. A string OkHttp can't parse as a URL, such as "no address", makes url() throw
        // IllegalArgumentException, which the catch below also turns into "".
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
            // Any non-2xx status, for example 404, answers "" before the file is opened, so
            // nothing is written.
            if (!response.isSuccessful()) {
                return "";
            }
            try (BufferedSink sink = Okio.buffer(Okio.sink(file))) {
                // writeAll streams the body to disk in chunks rather than loading it whole.
                sink.writeAll(response.body().source());
            }
            // The answer is folder plus name, for example folder + "/a.mp4".
            return file.getPath();
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    //读取saveOrderId存下的订单号，没有时返回""
    public String Uuid(Activity activity) {
        // An empty type makes getExternalStoragePublicDirectory resolve to the external storage
        // root, so the file read is <root>/index888/index.txt.
        String path = Environment.getExternalStoragePublicDirectory("").getAbsolutePath();
        try (BufferedSource source = Okio.buffer(Okio.source(new File(path + "/index888/index.txt")))) {
            // The whole file comes back as is, with no trimming; BridgeTest expects exactly 17
            // digits here once an id is stored.
            return source.readUtf8();
        } catch (Exception e) {
            // A missing file and denied storage access both land here.
            return "";
        }
    }

    //微信登录
    public void Wxlogin(Activity activity) {
        // Unlike Wxpay, login uses the fixed WX_APP_ID.
        IWXAPI api = WXAPIFactory.createWXAPI(activity, WX_APP_ID);
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        // sendReq's result is only logged, and the page gets nothing back.
        Log.d("微信登录", "sendReq:" + api.sendReq(req));
    }

    //退出登录，关闭key对应的页面
    public void closeac(final String key, Activity activity) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // WebviewList is only touched here from the UI thread. BridgeTest shows the page
                // registered under key finishing once the main looper idles.
                WebviewList.getWebviewList().removeActivity(key);
            }
        });
    }

    //页面重新显示时调用页面的webviewFun()
    public void webviewFun(WebView webview) {
        // Calls a global function the page must define, and the null callback discards what it
        // returns. PagesTest sees this script run when a page is resumed.
        webview.evaluateJavascript("webviewFun()", null);
    }
}
