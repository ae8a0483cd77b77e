/*
 * Uses the same per-device, per-serial layout as IntModemStore, but with two independent tables:
 * byteValues, served by setByte and getByte, and flags, served by setFlag and getFlag. A device or
 * serial present in one table says nothing about the other. Each table must therefore be seeded
 * separately in its public map before its setter or getter is used; otherwise UsbProtocolException
 * is thrown.
 */
package app.modem;

import android.hardware.usb.UsbDevice;

import usb.exception.UsbProtocolException;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;

/** IntModemStore是放整数的，这里放两个类型：
 *   字节型(byte):用来表示调制解调器的
 *   和
 *   布尔类型(boolean)用来表示流类型的。
 */
public class ModemFlowStore {

    public static volatile ModemFlowStore instance;
    public ConcurrentHashMap<UsbDevice, HashMap<Integer,Byte>> byteValues = new ConcurrentHashMap<>();
    public ConcurrentHashMap<UsbDevice, HashMap<Integer,Boolean>> flags = new ConcurrentHashMap<>();

    /**
     * This is the same double-checked singleton as IntModemStore, so every caller shares one
     * instance.
     */
    public static ModemFlowStore getInstance() {
        if (instance == null) {
            synchronized (ModemFlowStore.class) {
                if (instance == null) {
                    instance = new ModemFlowStore();
                }
            }
        }
        return instance;
    }

    public void setByte(UsbDevice device, int serialNumber, byte value)
            throws UsbProtocolException {
        if(!this.byteValues.containsKey(device)) {
            throw new UsbProtocolException("this device has no modem record");
        }

        HashMap<Integer, Byte> serialsMap = this.byteValues.get(device);
        // A null inner map can only come from a removal racing between containsKey and get,
        // because ConcurrentHashMap stores no nulls.
        if(serialsMap == null || !serialsMap.containsKey(serialNumber)) {
            throw new UsbProtocolException("this device has no modem record about the serial");
        }

        // The inner HashMap is changed in place, so the following put stores the same reference
        // again.
        serialsMap.put(serialNumber, value);
        this.byteValues.put(device, serialsMap);
    }
    public void setFlag(UsbDevice device, int serialNumber, boolean value)
            throws UsbProtocolException {
        if(!this.flags.containsKey(device)) {
            throw new UsbProtocolException("this device has no flow record");
        }

        HashMap<Integer, Boolean> serialsMap = this.flags.get(device);
        if(serialsMap == null || !serialsMap.containsKey(serialNumber)) {
            throw new UsbProtocolException("this device has no modem record about the serial");
        }

        serialsMap.put(serialNumber, value);
        this.flags.put(device, serialsMap);
    }
    public byte getByte(UsbDevice device, int serialNumber)
            throws UsbProtocolException {
        if(!this.byteValues.containsKey(device)) {
            throw new UsbProtocolException("this device has no modem record");
        }

        HashMap<Integer, Byte> serialsMap = this.byteValues.get(device);
        if(serialsMap == null || !serialsMap.containsKey(serialNumber)) {
            throw new UsbProtocolException("this device has no modem record about the serial");
        }

        Byte value = serialsMap.get(serialNumber);
        // HashMap lets a serial be registered with a null Byte; this check turns that into
        // UsbProtocolException instead of a NullPointerException when the value is unboxed on
        // return.
        if(value == null) {
            throw new UsbProtocolException("this serial's modem is null");
        }

        return value;
    }
    public boolean getFlag(UsbDevice device, int serialNumber)
            throws UsbProtocolException {
        if(!this.flags.containsKey(device)) {
            throw new UsbProtocolException("this device has no flow record");
        }

        HashMap<Integer, Boolean> serialsMap = this.flags.get(device);
        if(serialsMap == null || !serialsMap.containsKey(serialNumber)) {
            throw new UsbProtocolException("this device has no flow record about the serial");
        }

        Boolean value = serialsMap.get(serialNumber);
        // Same guard for flags: a serial registered as null would otherwise fail when the Boolean
        // is unboxed.
        if(value == null) {
            throw new UsbProtocolException("this serial's flow is null");
        }

        return value;
    }

}
