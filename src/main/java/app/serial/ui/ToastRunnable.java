/*
 * Shows a short toast with the given message using the activity's context; as a Runnable it can be
 * handed off to run later.
 */
package app.serial.ui;

import android.widget.Toast;

import cn.zenmerel.ch34xuartdemo.MainActivity;

/**
 * 显示提示内容
 */
public class ToastRunnable implements Runnable {

    public final MainActivity activity;
    public final String message;

    public ToastRunnable(MainActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        Toast.makeText(activity.context, message, Toast.LENGTH_SHORT).show();
    }
}
