/*
 * Loads the bundled login page in a WebView that is never added to the screen. When loading
 * finishes, it starts MainActivity with the URL that loaded and closes itself. Returning false
 * from shouldOverrideUrlLoading keeps any redirects inside this WebView, so the URL passed on is
 * the page where loading ended, not necessarily login.html.
 */
package io.com.seltazo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

public class Splash extends AppCompatActivity {

    WebView webview;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        webview = new WebView(this);
        WebSettings setting1 = webview.getSettings();
        setting1.setJavaScriptEnabled(true);
        //启用DOM存储
        setting1.setDomStorageEnabled(true);
        //设置可以访问文件
        setting1.setAllowFileAccess(true);
        //打开js弹窗
        setting1.setJavaScriptCanOpenWindowsAutomatically(true);
        setting1.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webview.removeJavascriptInterface("searchBoxJavaBridge_");
        webview.setBackgroundColor(Color.TRANSPARENT);
        // Draws the WebView into a hardware layer.
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        //加载url
        webview.loadUrl("file:///android_asset/www/login.html");

        // Setting the client after loadUrl still works, because loading and its callbacks run on
        // the main thread after onCreate returns.
        webview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
              return false;
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Log.d("加载完成", "1");
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                Log.d("加载完成", "2");
                // finish() removes the splash from the back stack, so pressing back in
                // MainActivity does not return here.
                Intent intent = new Intent(getApplicationContext(), MainActivity.class);
                //将当前url传给MainActivity
                intent.putExtra("url1", url);
                startActivity(intent);
                //结束当前activity，返回时不再回到启动页
                finish();
            }
        });
    }
}
