/*
 * Shows one page per activity in a WebView and passes that page's prompts to native code. The URL
 * to show arrives in the "url1" extra, is loaded, is registered with WebviewList, and goes to Tong
 * with each prompt. Each link the page tries to open is launched in a new MainActivity instead, so
 * each page gets its own activity and slide animation. One of Tong's actions calls
 * verifyStoragePermissions, which either asks for storage access, finished later in
 * onRequestPermissionsResult, or writes a time-based order number under external storage at once.
 */
package io.com.seltazo;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import java.io.File;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class MainActivity extends AppCompatActivity {

    WebView webview;
    RelativeLayout relativeLayout;
    Activity activity;
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both permissions are requested together, but only the write permission is checked before
     * asking.
     */
    private static String[] PERMISSIONS_STORAGE = new String[]{
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"};

    /**
     * Holds the "url1" extra, or null when the starting intent has none; it is both the page to
     * load and this activity's key in WebviewList.
     */
    String tempData;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CrashHandler.getCrashHandler().init(this);
        setContentView(R.layout.activity_main);
        /** 添加视图方法 **/
        //声明relativeLayout 相对布局显示webView.
        relativeLayout = findViewById(R.id.parent1);
        webview = new WebView(this);
        WebSettings setting = webview.getSettings();
        activity = this;


        // Screen size in pixels, later set as the WebView's layout size so the page fills the
        // display.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        //分辨率高
        int h = dm.heightPixels;
        int w = dm.widthPixels;
      tempData = getIntent().getStringExtra("url1");
       WebviewList.getWebviewList().addActivity(tempData,this);
        //设置WebView属性，能够执行Javascript脚本
        setting.setJavaScriptEnabled(true);
        //启用DOM存储
        setting.setDomStorageEnabled(true);
        //设置可以访问文件
        setting.setAllowFileAccess(true);
        //打开js弹窗
        setting.setJavaScriptCanOpenWindowsAutomatically(true);
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        // Removes a JavaScript interface name that some older WebView versions expose to every
        // page.
        webview.removeJavascriptInterface("searchBoxJavaBridge_");
        webview.setBackgroundColor(Color.TRANSPARENT);

        //调用js的promtinterface
        webview.setWebChromeClient(new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                Log.e("hanyeah", "consoleMessage:" + consoleMessage.message());
                return super.onConsoleMessage(consoleMessage);
            }

            /** 与js交互时用到的方法，在js里直接调用的  **/
            //拦截js的prompt，达到与android交互的目的
            @Override
            public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
              // Only bundled asset pages reach the bridge; rejecting ".." keeps a path from
              // climbing out of the asset folder, and other pages get the default prompt handling.
              if (!isAppPage(url)) {
                  return super.onJsPrompt(view, url, message, defaultValue, result);
              }
              Tong.handle(message,result,activity,tempData);
              // Returning true marks the prompt as handled here, so the page waits until Tong
              // confirms or cancels the result.
              return true;
            }

            @Override    //js的alert对话框
            public boolean onJsAlert(WebView view, String url, String message, JsResult result){
                // Returning false leaves the alert to the WebView's default handling.
                return false;
            }

        });
        webview.loadUrl(tempData);
        relativeLayout.addView(webview);
        // getLayoutParams is only set once the view has a parent, and the cast holds because that
        // parent is a RelativeLayout, so this must come after addView.
        RelativeLayout.LayoutParams rp= (RelativeLayout.LayoutParams) webview.getLayoutParams();
        rp.height=h;  //设置webview高度
        rp.width=w;//设置webview宽度
        webview.setLayoutParams(rp);
        webview.setWebViewClient(new WebViewClient() {

            // Returns true for every URL, so the current page never navigates itself; a non-empty
            // URL opens in a new MainActivity, and an empty one does nothing.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                //解决默认调用手机自带浏览器问题, 返回ture，系统认为已经处理，就不会调用系统浏览器，
                if (!"".equals(url)) {
                    //在新的页面中打开该网址
                    Intent intent = new Intent(MainActivity.this, MainActivity.class);
                    intent.putExtra("url1", url);
                    startActivity(intent);
                    //切换
                    overridePendingTransition(R.anim.left, R.anim.stay);
                }
                return true;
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

            }

        });
    }

    @Override
    protected void onDestroy() {
        // The page is blanked and its history cleared, then the view is detached, because a
        // WebView must leave its parent before destroy() is called.
        if (webview != null) {
            //先从父视图移除，再销毁
            webview.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
            webview.clearHistory();
            ((ViewGroup) webview.getParent()).removeView(webview);
            webview.destroy();
            webview = null;
        }
        super.onDestroy();
    }

    /**
     * Called from Tong's worker thread. If write access is missing, it starts a request that comes
     * back to onRequestPermissionsResult with code 1. Otherwise it saves the order number right
     * away. Any exception is printed and swallowed.
     */
    public static void verifyStoragePermissions(Activity activity) {
        try {
            //检测是否有写的权限
            int permission = ActivityCompat.checkSelfPermission(activity,
                    "android.permission.WRITE_EXTERNAL_STORAGE");
            if (permission != PackageManager.PERMISSION_GRANTED) {
                // 没有写的权限，去申请写的权限，会弹出对话框
                ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
            } else {
                saveOrderId();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    //在外部存储根目录下新建index888/index.txt并写入订单号
    public static void saveOrderId() {

        // An empty type name resolves to the public external storage root itself.
        String path = Environment.getExternalStoragePublicDirectory("").getAbsolutePath();
        try {
            //生成一个随机位数订单号
            String content = getOrderIdByTime();
            //新建一个index888文件夹
            final File file = new File(path + "/index888");
            // The number is written only when the index888 folder was missing and has just been
            // created; while the folder exists, later calls write nothing.
            if (!file.exists()) {
                if (file.mkdirs()) {
                    String fileSavePath = path + "/index888/index.txt";
                    File filePath = new File(fileSavePath);
                    filePath.createNewFile();
                    RandomAccessFile raf = new RandomAccessFile(filePath, "rwd");
                    // Seeking to the length appends, but a freshly created file has length 0, so
                    // writing starts at the start; "rwd" makes each write go straight to storage.
                    raf.seek(filePath.length());
                    raf.write(content.getBytes());
                    raf.close();
                } else {
                    Log.e("新建文件夹","文件夹创建失败");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("外部存储路径错误","222");
        }
    }

    //获取权限方法执行后触发，result中返回权限返回值
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // grantResults[0] answers the first entry of PERMISSIONS_STORAGE, the read permission.
        if (requestCode == REQUEST_EXTERNAL_STORAGE) {
            //权限被授予
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                saveOrderId();
            }
        }
    }

    //生成订单号
    public static String getOrderIdByTime() {
        // Builds 14 timestamp digits followed by 3 random digits, 17 in all; draws 4, 0, 7 append
        // "407". Two calls in the same second share the prefix and differ only by chance.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
        String newDate = sdf.format(new Date());
        String result = "";
        Random random = new Random();
        for (int i = 0; i < 3; i++) {
            result += random.nextInt(10);
        }
        return newDate + result;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground, including right after onCreate, so AndroidJs
        // gets the WebView again each time.
        new AndroidJs().webviewFun(webview);
    }


    @Override
    public void  finish(){
        // Setting the transition after finish gives the closing slide-out animation.
        super.finish();
        //关闭页面时的切换动画
        overridePendingTransition(R.anim.right,R.anim.stay);
        Log.d("执行了","finish");
    }

    private static boolean isAppPage(String url) {
        return url != null && url.startsWith("file:///android_asset/") && !url.contains("..");
    }

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
        }
    };
}
