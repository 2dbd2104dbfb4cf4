package com.syrira.sdk.log;

import android.util.Log;

import com.syrira.sdk.agent.Constants;

import java.util.Objects;

/**
 * Writes the SDK's messages to android.util.Log under Constants.LOG_TAG. The level is shared by
 * every Logger and stays DEBUG until setLogLevel is called.
 */
public class Logger {

    private static LogLevel sLogLevel = LogLevel.DEBUG;

    /**
     * Throws NullPointerException for a null level, leaving the level as it was.
     */
    public void setLogLevel(LogLevel logLevel) {
        sLogLevel = Objects.requireNonNull(logLevel);
    }

    public static void debug(String message) {
        // compareTo follows declaration order, so debug messages are written only while the level
        // is DEBUG.
        if (sLogLevel.compareTo(LogLevel.DEBUG) <= 0) {
            Log.d(Constants.LOG_TAG, message);
        }
    }

    public static void info(String message) {
        // Info messages are written at DEBUG and INFO, and dropped at ERROR.
        if (sLogLevel.compareTo(LogLevel.INFO) <= 0) {
            Log.i(Constants.LOG_TAG, message);
        }
    }

    public static void error(String message) {
        // Errors skip the level check and are written at every level.
        Log.e(Constants.LOG_TAG, message);
    }
}
