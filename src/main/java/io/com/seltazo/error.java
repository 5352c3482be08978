/*
 * Shows a crash screen with the error text passed in the "url1" extra, and reports that text to a
 * server by an HTTP request. If the request succeeds, the server's reply is shown as a toast.
 */
package io.com.seltazo;

import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import io.com.seltazo.utli.HttpUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class error extends AppCompatActivity {
    TextView textView9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_error);
        textView9=findViewById(R.id.textView9);
        final String url1=getIntent().getStringExtra("url1");
        textView9.setText("请与客服联系，客服微信号：demo_support01,错误信息:"+url1);

        // Spaces become hyphens and Uri.encode escapes the rest for the query. If the extra is
        // missing, String.valueOf sends the text "null".
        String url = "http://api.example/admin/reg.php?aaa=30000&body=" + Uri.encode(String.valueOf(url1).replace(" ", "-"));
        Log.d("闪退","走到了闪退这里"+url);

        HttpUtil.sendOkHttp(url, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {

            }
            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // The reply is read in the callback, and the toast is posted through runOnUiThread
                // because the callback may run off the main thread.
                final String responseText = response.body().string();
                error.this.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        //在这里进行UI操作，将结果显示到界面上
                        Toast.makeText(error.this, responseText, Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
}
