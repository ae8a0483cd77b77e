/*
 * Sends debug-level messages to the Android log under one fixed tag.
 */
package cn.zenmerel.ch34xuartdemo;

import android.util.Log;

public class LogUtil {
    public static void d(String content) {
        Log.d("UARTLibLOG", content);
    }
}
