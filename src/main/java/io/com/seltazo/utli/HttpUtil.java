/*
 * Sends an asynchronous GET with a new OkHttpClient on each call; the response or failure reaches
 * callback on OkHttp's dispatcher thread.
 */
package io.com.seltazo.utli;

import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;

public class HttpUtil {
    //GET请求，结果回调到callback
    public static void sendOkHttp(String address, Callback callback) {
        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder().url(address).build();
        client.newCall(request).enqueue(callback);
    }
}
