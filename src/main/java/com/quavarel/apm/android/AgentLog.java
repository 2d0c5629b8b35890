/*
 * Writes agent log messages to Android logcat under one fixed tag. Only the debug level checks the
 * enableDebug switch; the verbose, info, warning and error levels always log.
 */
package com.quavarel.apm.android;

/**
 * Agent日志输出接口
 */
public class AgentLog {
    // 是否开启DEBUG
    private static boolean enableDebug = true;

    private static final String TAG = "APM_AGENT";

    public static void debug(String message) {
        if (AgentLog.enableDebug) {
            android.util.Log.d(TAG, message);
        }
    }

    public static void verbose(String message) {
        android.util.Log.v(TAG, message);
    }

    public static void info(String message) {
        android.util.Log.i(TAG, message);
    }

    public static void warning(String message) {
        android.util.Log.w(TAG, message);
    }

    public static void error(String message) {
        android.util.Log.e(TAG, message);
    }

    /**
     * Passing the throwable lets logcat print its stack trace after the message.
     */
    public static void error(String message, Throwable th) {
        android.util.Log.e(TAG, message, th);
    }
}
