/*
 * Provides a log(tag, message) entry point whose body is empty, so calls produce no output.
 */
package ru.edu.velmetia.mtimobile.utils;

public class Logger {
    private static String TAG = "MTI_LOG";

    public static void log(String tag, String log) {
    }
}
