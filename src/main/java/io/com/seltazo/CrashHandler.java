/*
 * Installs one shared instance as the process's default handler for uncaught exceptions, keeping
 * the application context. On a crash the full stack trace is logged and handed to the error
 * screen, which is started in a new task, and then the process is killed.
 */
package io.com.seltazo;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Catches an uncaught exception and opens the error screen with its stack trace in "url1".
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler crashHandler = null;
    private Context context;

    //获得唯一的静态值
    public static CrashHandler getCrashHandler() {
        if (crashHandler == null) {
            crashHandler = new CrashHandler();
        }
        return crashHandler;
    }

    public void init(Context context) {
        // The application context outlives any activity and can still start one with
        // FLAG_ACTIVITY_NEW_TASK.
        this.context = context.getApplicationContext();
        // Replaces whatever default handler was set before. init must run before any crash, or
        // context is null in uncaughtException.
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        StringWriter writer = new StringWriter();
        throwable.printStackTrace(new PrintWriter(writer));
        String text = writer.toString();
        Log.e("闪退", text);
        //打开错误页面
        Intent intent = new Intent(context, error.class);
        // Required because the context starting the activity isn't an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("url1", text);
        context.startActivity(intent);
        // Ends the crashed process right after the error screen is requested; CrashReportTest
        // checks that the kill happens.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
