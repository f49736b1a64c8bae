/*
 * Static logging entry points that take a tag, a message and an optional exception, named after
 * the log levels. Every body is empty, so calls write nothing and the arguments are discarded.
 */
package com.selbeno.utils;

public class LogUtils
{
    public static void e(String TAG, String msg) {
    }

    public static void d(String TAG, String msg) {
    }

    public static void w(String TAG, String msg) {
    }

    public static void v(String TAG, String msg) {
    }

    public static void i(String TAG, String msg) {
    }

    public static void e(String TAG, String msg, Exception e) {
    }

    public static void d(String TAG, String msg, Exception e) {
    }

    public static void w(String TAG, String msg, Exception e) {
    }

    public static void v(String TAG, String msg, Exception e) {
    }

    public static void i(String TAG, String msg, Exception e) {
    }
}
