package io.com.seltazo;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;
import android.webkit.JsPromptResult;

import androidx.fragment.app.FragmentActivity;

import org.json.JSONArray;
import org.json.JSONException;

public class Tong {
    /**
     * The message must be a JSON array of the form [action, argument, optional third value]. Parse
     * errors, or an array with fewer than two items, are caught and logged, and the prompt is
     * cancelled, as it is for an unknown action.
     */
    public static void handle(final String message, final JsPromptResult result, final Activity activity, final String tempData) {
        try {
            final JSONArray json1 = new JSONArray(message);
            final String action = json1.get(0).toString();
            final String argument = json1.get(1).toString();
            // This call needs a non-null tempData.
            Log.d("这是key",tempData);

            //在新线程中执行调用
            new Thread(new Runnable() {
                @Override
                public void run() {
                    AndroidJs js = new AndroidJs();
                    if (action.equals("1")) {//alipay
                        js.AlipayM(argument,activity);
                        result.confirm();
                    } else if (action.equals("2")) { //wxpay
                        js.Wxpay(argument,activity);
                        result.confirm();
                    } else if (action.equals("3")) { //视频播放
                        // This branch needs the activity to be a FragmentActivity, and it passes
                        // the whole raw message rather than the argument.
                        js.Video(message, (FragmentActivity) activity);
                        result.confirm();
                    } else if (action.equals("4")) { //存储到本地video目录
                        // The download directory can be null when external storage is unavailable.
                        String localpath = activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).toString()+"/video";
                        try {
                            // The third array item is read only for action "4".
                            String a = js.Deposit(localpath,argument,json1.get(2).toString(),activity);
                            //将结果回传给js
                            result.confirm(a);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        result.confirm();
                    } else if (action.equals("5")) { //uuid回调执行webview
                        String a = js.Uuid(activity);
                        result.confirm(a);
                    } else if (action.equals("6")) { //微信登录
                        js.Wxlogin(activity);
                        result.confirm();
                    }else if (action.equals("7")) { //退出登录
                       js.closeac(tempData,activity);
                        result.confirm();
                    }else if (action.equals("8")) { //获取读写权限
                        // The permission result is delivered to
                        // MainActivity.onRequestPermissionsResult, not returned to the page.
                        MainActivity.verifyStoragePermissions(activity);
                        result.confirm();
                    } else {
                        result.cancel();
                    }
                }
            }).start();
        }catch (Exception e){
          e.printStackTrace();
          result.cancel();
        }



    }
}
