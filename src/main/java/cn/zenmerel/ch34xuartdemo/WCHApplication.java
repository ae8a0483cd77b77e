/*
 * Application subclass that keeps itself in a static context field and initializes the
 * UsbSerialManager singleton when the process starts.
 */
package cn.zenmerel.ch34xuartdemo;

import android.app.Application;
import android.content.Context;

import app.usb.UsbSerialManager;

/**
 * The app's Application: keeps the application context for the dialogs and starts the USB layer.
 */
public class WCHApplication extends Application {
    public static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        UsbSerialManager.getInstance().init(this);
    }
}
