/*
 * Describes one detected chip: its type, its UsbDevice, and a list of serial ports, each holding
 * the USB interfaces and the bulk and interrupt endpoints found for it.
 */
package app.usb.entity;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import usb.chip.ChipType;

import java.util.ArrayList;

//串口设配模型实体
public class ChipEntity {
    public ChipType chipType;
    public UsbDevice device;
    public ArrayList<SerialEntry> serialEntries;

    public int getEntryCount() {
        // A null list counts as zero ports, which makes range checks on serialId reject every
        // port.
        return serialEntries == null ? 0 : serialEntries.size();
    }

    @Override
    public String toString() {
        return "ChipEntity{" +
                "chipType=" + chipType +
                ", serialEntries=" + serialEntries +
                '}';
    }
    public static class SerialEntry {
        public UsbInterface bulkInterface;
        public UsbInterface controlInterface;
        public UsbEndpoint outEndpoint;
        public UsbEndpoint inEndpoint;
        public UsbEndpoint interruptEndpoint;
        public int serialId;

        public SerialEntry(int serialId) {
            this.serialId = serialId;
        }

        //输入输出端点和中断端点都找到的话返回true，否则false
        public boolean isComplete() {
            // The interfaces are not checked; only the three endpoints decide completeness.
            return ((outEndpoint != null) && (inEndpoint != null) && (interruptEndpoint != null));
        }

        @Override
        public String toString() {
            // Reads ids from bulkInterface and both bulk endpoints, so these must be set before it
            // is called.
            return "SerialEntry{" +
                    "serialId=" + serialId +
                    ",bulkUsbInterface id: "+ bulkInterface.getId()+
                    ", outEndpoint=" + outEndpoint.getEndpointNumber() +
                    ", inEndpoint=" + inEndpoint.getEndpointNumber() +
                    '}';
        }
    }
}
