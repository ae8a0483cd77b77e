/*
 * Callback interface that hands on the bytes received on one USB endpoint, together with their
 * count.
 */
package app.serial;

import android.hardware.usb.UsbEndpoint;

/**
 * Takes the bytes that a ReadLoop received on one endpoint.
 */
public interface SerialDataSink {
    void onDataReceived(UsbEndpoint sourceEndpoint, byte[] buffer, int length);
}
