package com.ralralor.appcloner.classes.secondary.util;

/**
 * The options' logging: every call goes to android.util.Log with the caller's tag, which is
 * itself safe from any thread.
 */
public class Log {
    public static void v(String tag, String msg) {
        android.util.Log.v(tag, msg);
    }

    public static void i(String tag, String msg) {
        android.util.Log.i(tag, msg);
    }

    public static void w(String tag, String msg) {
        android.util.Log.w(tag, msg);
    }

    /**
     * Passes the throwable so its stack trace is logged, with no message.
     */
    public static void w(String tag, Throwable t) {
        android.util.Log.w(tag, t);
    }

    public static void e(String tag, String msg) {
        android.util.Log.e(tag, msg);
    }

    /**
     * Gives "" for a null throwable.
     */
    public static String getStackTraceString(Throwable t) {
        return android.util.Log.getStackTraceString(t);
    }
}
