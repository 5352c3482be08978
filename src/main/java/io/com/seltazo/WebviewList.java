/*
 * Keeps one shared registry of open activities by key. Adding a key that is already present
 * finishes the activity stored under it first, and removeActivity closes an activity by its key
 * from anywhere.
 */
package io.com.seltazo;

import android.app.Activity;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class WebviewList {
    private static WebviewList webviewList = null;
    //存储WebViewList的Activity
    private Map<String, Activity> activityMap = new HashMap<>();
    public static String[] code ;
    public WebviewList() {
    }
    //获得唯一的静态值
    public static WebviewList getWebviewList() {
        // Created on the first call; later calls return the same instance.
        if (webviewList == null) {
            webviewList = new WebviewList();
        }
        return webviewList;
    }
    //添加一个Activity
    public void addActivity(String key, Activity activity) {
        if (activityMap.get(key) == null) {
            Log.d("activity59","map"+activity);
            activityMap.put(key, activity);
        } else {
            Activity s=activityMap.get(key);
            Log.d("activity58","map"+s);
            s.finish();
            activityMap.remove(key);
            webviewList.addActivity(key,activity);
        }
    }
    //关闭指定Activity
    public void removeActivity(String key){
        Log.d("这是可以","w"+activityMap.toString());
        Activity a = activityMap.get(key);
        // An unknown key does nothing.
        if (a != null) {
            activityMap.remove(key);
            a.finish();
        }
    }
}
