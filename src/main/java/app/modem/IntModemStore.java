/*
 * Process-wide store of int values keyed first by UsbDevice and then by serial number, reached
 * through getInstance. setValue and getValue only work on device and serial entries that already
 * exist in intValues, and neither method adds one. Records must therefore be created by writing
 * the public map directly, and a missing device or serial raises UsbProtocolException.
 */
package app.modem;

import android.hardware.usb.UsbDevice;

import usb.exception.UsbProtocolException;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

public class IntModemStore {

    public static volatile IntModemStore instance;
    public ConcurrentHashMap<UsbDevice, HashMap<Integer,Integer>> intValues = new ConcurrentHashMap<>();
    public ConcurrentHashMap<UsbDevice, HashMap<Integer,Boolean>> flags = new ConcurrentHashMap<>();

    /**
     * The volatile field plus the recheck under the lock keep two racing threads from each
     * creating an instance.
     */
    public static IntModemStore getInstance() {
        if (instance == null) {
            synchronized (IntModemStore.class) {
                if (instance == null) {
                    instance = new IntModemStore();
                }
            }
        }
        return instance;
    }

    public void setValue(UsbDevice device, int serialNumber, int value)
            throws UsbProtocolException {
        if(!this.intValues.containsKey(device)) {
            throw new UsbProtocolException("this device has no modem record");
        }

        HashMap<Integer, Integer> serialsMap = this.intValues.get(device);
        // ConcurrentHashMap holds no null values, so a null map here can only mean the device
        // entry was removed after the containsKey check.
        if(serialsMap == null || !serialsMap.containsKey(serialNumber)) {
            throw new UsbProtocolException("this device has no modem record about the serial");
        }

        serialsMap.put(serialNumber, value);
        this.intValues.put(device, serialsMap);
    }
    public int getValue(UsbDevice device, int serialNumber)
            throws UsbProtocolException {
        if(!this.intValues.containsKey(device)) {
            throw new UsbProtocolException("this device has no modem record");
        }

        HashMap<Integer, Integer> serialsMap = this.intValues.get(device);
        if(serialsMap == null || !serialsMap.containsKey(serialNumber)) {
            throw new UsbProtocolException("this device has no modem record about the serial");
        }

        Integer value = serialsMap.get(serialNumber);
        if(value == null) {
            throw new UsbProtocolException("this serial's modem is null");
        }

        return value;
    }

}
