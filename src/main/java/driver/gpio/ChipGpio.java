/*
 * Reads and changes GPIO pins of several chip types through USB control transfers, translating
 * between a logical 16-bit mask, where bit n is pin n, and the chip's raw register bytes.
 * readGpioState is the hub: it returns enable, direction and level masks, handing CHIP_CH344L and
 * CHIP_CH344Q to GpioStatusReader and otherwise decoding two 8-byte reads through a per-type bit
 * table. listGpios turns those masks into GpioStatus objects. configureGpio and setGpioLevel read
 * the masks, change one pin's bit, re-read the raw bytes, map that bit back through the inverse
 * table and write the bytes out, so each call starts from fresh device reads.
 */
package driver.gpio;

import android.hardware.usb.UsbDeviceConnection;

import lib.usb.control.DeviceKeys;
import usb.chip.ChipType;
import app.usb.entity.ChipEntity;
import usb.exception.GpioStatusException;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 类ChipGpio
 * <p>
 * <pre>
 * 概述：
 *   读取和设置芯片的GPIO状态
 * </pre>
 */
public class ChipGpio {

    public static final int GPIO_NONE = 0;
    private static final ConcurrentHashMap<Integer, byte[]> gpioStateMap = new ConcurrentHashMap<>();
    /**
     * Builds one GpioStatus per index from 0 to gpioCount - 1 by testing bit i of each mask
     * returned by readGpioState. gpioCount comes from the caller and is not compared with
     * chipType.gpioCount, so a larger count yields entries that report whatever the unused mask
     * positions hold; for indexes 16 to 31 bitMask returns 0, so those entries read disabled, IN
     * and LOW.
     */
    public static List<GpioStatus> listGpios(UsbDeviceConnection connection, ChipEntity chipEntity, int gpioCount) throws GpioStatusException {
        // A null type is rejected before hasGpio is read, since reading a field through a null
        // chipType would throw NullPointerException; both failures surface as GpioStatusException.
        ChipType chipType = chipEntity.chipType;
        if (chipType == null)
            throw new GpioStatusException("failed to obtain chip detailed type");

        if (!chipType.hasGpio)
            throw new GpioStatusException("the library doesn't support gpio of the chip");

        /* 获取GPIO当前状态 */
        GpioAllStatus gpioState = readGpioState(connection, chipEntity);
        // One readGpioState call supplies all three masks, so the list reflects a single snapshot
        // rather than one read per pin, and any transfer failure propagates as GpioStatusException
        // before any entry is built.
        short gpioEnable = gpioState.gpioEnable;
        short gpioDir    = gpioState.gpioDir;
        short gpioVal    = gpioState.gpioVal;

        /* 展示 */
        List<GpioStatus> gpioStatusList = new ArrayList<>();

        for (int i = 0;i<gpioCount;i++){
            GpioStatus gpioStatus;
            // The short masks widen to int with sign extension, which keeps bit 15 testable:
            // bitMask(15) is -32768, and a gpioEnable of (short) 0x8000 also widens to 0xFFFF8000,
            // so the AND is nonzero exactly when bit 15 is set.
            boolean enabled = (bitMask(i) & gpioEnable) != 0;
            // A set direction bit means OUT and a clear one IN; for the level, set means HIGH. A
            // disabled pin still gets a direction and a level from whatever bits the masks hold.
            GpioDirection direction =  (bitMask(i) & gpioDir) != 0 ? GpioDirection.OUT : GpioDirection.IN;
            GpioLevel level = (bitMask(i) & gpioVal) != 0 ? GpioLevel.HIGH : GpioLevel.LOW;
            gpioStatus = new GpioStatus(i,enabled,direction,level);
            gpioStatusList.add(gpioStatus);
        }

        // Entries are in ascending index order and the list length equals gpioCount; a gpioCount
        // of zero or less returns an empty list, but the device reads above still happen.
        return gpioStatusList;
    }

    /**
     * The GPIO count is chipType.gpioCount. The same value bounds index in configureGpio and
     * setGpioLevel, and no transfer is made here.
     */
    public static int getGpioCount(UsbDeviceConnection connection, ChipEntity chipEntity) throws GpioStatusException {
        ChipType chipType = chipEntity.chipType;
        if (chipType == null)
            throw new GpioStatusException("failed to obtain chip detailed type");

        if (!chipType.hasGpio)
            throw new GpioStatusException("the library doesn't support gpio of the chip");

        /* 获取GPIO通道数量 */
        return chipType.gpioCount;
    }

    /**
     * 不同芯片的GPIO定义不一样  从这里进行适配
     * @param connection
     * @param chipEntity
     * @return
     */
    public static GpioAllStatus readGpioState(UsbDeviceConnection connection, ChipEntity chipEntity) throws GpioStatusException {
        ChipType chipType = chipEntity.chipType;
        // CHIP_CH344L and CHIP_CH344Q return GpioStatusReader's result unchanged and skip the
        // table decoding below; every other type, a null one included, falls through to the two
        // reads.
        if (chipType == ChipType.CHIP_CH344L || chipType == ChipType.CHIP_CH344Q){
            return GpioStatusReader.readGpioStatus(connection);
        }

        // One 8-byte buffer serves both reads. The second read overwrites it, which is why the
        // first read's three bytes are copied into locals before the second read is issued.
        byte[] bytes = new byte[8];
        short gpioEnable = 0;
        // gpioEnableTemp, gpioEnableTemp1 and gpioEnableTemp2 hold bytes 0, 1 and 2 of the first
        // read; the dir locals hold bytes 0 to 2 and the val locals bytes 3 to 5 of the second
        // read. The three groups line up byte for byte, and the per-type tables below rely on that
        // alignment.
        byte gpioEnableTemp         ;
        byte gpioEnableTemp1        ;
        byte gpioEnableTemp2        ;

        short gpioDir = 0;
        byte gpioDirTemp1        ;
        byte gpioDirTemp2        ;
        byte gpioDirTemp3        ;

        short gpioVal = 0;
        byte gpioValTemp4        ;
        byte gpioValTemp5        ;
        byte gpioValTemp6        ;

        // 先获取对应的GPIO使能
        if (DeviceKeys.controlIn(connection,
                173,
                0,
                0,
                bytes) < 0){
            // Only a negative return from controlIn is treated as failure; any other value is
            // accepted and the buffer contents are used as returned.
            throw new GpioStatusException("failed to obtain chip GPIO enable status");
        }
        // 端口使能
        gpioEnableTemp = bytes[0];
        gpioEnableTemp1 = bytes[1];
        gpioEnableTemp2 = bytes[2];

        // 再获取GPIO方向和电平
        if (DeviceKeys.controlIn(connection,
                169,
                0,
                0,
                bytes) < 0){
            throw new GpioStatusException("failed to obtain chip GPIO information");
        }
        // dir
        gpioDirTemp1 = bytes[0];
        gpioDirTemp2 = bytes[1];
        gpioDirTemp3 = bytes[2];
        // val
        gpioValTemp4 = bytes[3];
        gpioValTemp5 = bytes[4];
        gpioValTemp6 = bytes[5];

        // 各个产品的适配
        if (chipType == ChipType.CHIP_CH9103M){
            // CHIP_CH9103M maps twelve logical pins, 0 to 11. Each pin uses the same bit position
            // in the matching byte of all three groups; for example, pin 5 comes from bit 6 of
            // enable byte 0, dir byte 0 and val byte 3. Example: enable bytes 0x48, 0x00, 0x04 set
            // bits 3 and 6 of byte 0 and bit 2 of byte 2, which are pins 0, 5 and 2, so gpioEnable
            // becomes 0x0025.
            if ((gpioEnableTemp & bitMask(3)) != 0) {
                 gpioEnable |= bitMask(0);
            }
            if ((gpioEnableTemp & bitMask(2)) != 0) {
                gpioEnable |= bitMask(1);
            }
            if ((gpioEnableTemp2 & bitMask(2)) != 0) {
                gpioEnable |= bitMask(2);
            }
            if ((gpioEnableTemp1 & bitMask(6)) != 0) {
                gpioEnable |= bitMask(3);
            }
            if ((gpioEnableTemp & bitMask(0)) != 0) {
                gpioEnable |= bitMask(4);
            }
            if ((gpioEnableTemp & bitMask(6)) != 0) {
                gpioEnable |= bitMask(5);
            }
            if ((gpioEnableTemp1 & bitMask(3)) != 0) {
                gpioEnable |= bitMask(6);
            }
            if ((gpioEnableTemp1 & bitMask(5)) != 0) {
                gpioEnable |= bitMask(7);
            }
            if ((gpioEnableTemp2 & bitMask(0)) != 0) {
                gpioEnable |= bitMask(8);
            }
            if ((gpioEnableTemp1 & bitMask(2)) != 0) {
                gpioEnable |= bitMask(9);
            }
            if ((gpioEnableTemp & bitMask(5)) != 0) {
                gpioEnable |= bitMask(10);
            }
            if ((gpioEnableTemp1 & bitMask(4)) != 0) {
                gpioEnable |= bitMask(11);
            }

            // For this type the direction table repeats the enable table, with gpioDirTemp1, 2 and
            // 3 standing in for enable bytes 0, 1 and 2. A pin's enable and direction bits
            // therefore sit at the same position of corresponding bytes.
            if ((gpioDirTemp1 & bitMask(3)) != 0) {
                gpioDir |= bitMask(0);
            }
            if ((gpioDirTemp1 & bitMask(2)) != 0) {
                gpioDir |= bitMask(1);
            }
            if ((gpioDirTemp3 & bitMask(2)) != 0) {
                gpioDir |= bitMask(2);
            }
            if ((gpioDirTemp2 & bitMask(6)) != 0) {
                gpioDir |= bitMask(3);
            }
            if ((gpioDirTemp1 & bitMask(0)) != 0) {
                gpioDir |= bitMask(4);
            }
            if ((gpioDirTemp1 & bitMask(6)) != 0) {
                gpioDir |= bitMask(5);
            }
            if ((gpioDirTemp2 & bitMask(3)) != 0) {
                gpioDir |= bitMask(6);
            }
            if ((gpioDirTemp2 & bitMask(5)) != 0) {
                gpioDir |= bitMask(7);
            }
            if ((gpioDirTemp3 & bitMask(0)) != 0) {
                gpioDir |= bitMask(8);
            }
            if ((gpioDirTemp2 & bitMask(2)) != 0) {
                gpioDir |= bitMask(9);
            }
            if ((gpioDirTemp1 & bitMask(5)) != 0) {
                gpioDir |= bitMask(10);
            }
            if ((gpioDirTemp2 & bitMask(4)) != 0) {
                gpioDir |= bitMask(11);
            }

            // Levels follow the same layout again, with gpioValTemp4, 5 and 6 (bytes 3 to 5 of the
            // second read) in place of enable bytes 0 to 2. Raw bits that no pin claims are
            // dropped from all three masks.
            if ((gpioValTemp4 & bitMask(3)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioValTemp4 & bitMask(2)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioValTemp6 & bitMask(2)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioValTemp5 & bitMask(6)) != 0) {
                gpioVal |= bitMask(3);
            }
            if ((gpioValTemp4 & bitMask(0)) != 0) {
                gpioVal |= bitMask(4);
            }
            if ((gpioValTemp4 & bitMask(6)) != 0) {
                gpioVal |= bitMask(5);
            }
            if ((gpioValTemp5 & bitMask(3)) != 0) {
                gpioVal |= bitMask(6);
            }
            if ((gpioValTemp5 & bitMask(5)) != 0) {
                gpioVal |= bitMask(7);
            }
            if ((gpioValTemp6 & bitMask(0)) != 0) {
                gpioVal |= bitMask(8);
            }
            if ((gpioValTemp5 & bitMask(2)) != 0) {
                gpioVal |= bitMask(9);
            }
            if ((gpioValTemp4 & bitMask(5)) != 0) {
                gpioVal |= bitMask(10);
            }
            if ((gpioValTemp5 & bitMask(4)) != 0) {
                gpioVal |= bitMask(11);
            }
        }else if (chipType == ChipType.CHIP_CH9102X){

            // CHIP_CH9102X maps pins 0 to 3, 5 and 6. No raw bit feeds pin 4, so it always reads
            // as disabled, IN and LOW. Pins 0 to 3 and 6 live in byte 1 of each group and pin 5 in
            // byte 2; for example, pin 1 is bit 5 of gpioEnableTemp1, gpioDirTemp2 and
            // gpioValTemp5.
            if ((gpioEnableTemp1 & bitMask(3)) != 0) {
                gpioEnable |= bitMask(0);
            }
            if ((gpioEnableTemp1 & bitMask(5)) != 0) {
                gpioEnable |= bitMask(1);
            }
            if ((gpioEnableTemp1 & bitMask(1)) != 0) {
                gpioEnable |= bitMask(2);
            }
            if ((gpioEnableTemp1 & bitMask(7)) != 0) {
                gpioEnable |= bitMask(3);
            }
            if ((gpioEnableTemp2 & bitMask(0)) != 0) {
                gpioEnable |= bitMask(5);
            }
            if ((gpioEnableTemp1 & bitMask(2)) != 0) {
                gpioEnable |= bitMask(6);
            }

            if ((gpioDirTemp2 & bitMask(3)) != 0) {
                gpioDir |= bitMask(0);
            }
            if ((gpioDirTemp2 & bitMask(5)) != 0) {
                gpioDir |= bitMask(1);
            }
            if ((gpioDirTemp2 & bitMask(1)) != 0) {
                gpioDir |= bitMask(2);
            }
            if ((gpioDirTemp2 & bitMask(7)) != 0) {
                gpioDir |= bitMask(3);
            }
            if ((gpioDirTemp3 & bitMask(0)) != 0) {
                gpioDir |= bitMask(5);
            }
            if ((gpioDirTemp2 & bitMask(2)) != 0) {
                gpioDir |= bitMask(6);
            }

            if ((gpioValTemp5 & bitMask(3)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioValTemp5 & bitMask(5)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioValTemp5 & bitMask(1)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioValTemp5 & bitMask(7)) != 0) {
                gpioVal |= bitMask(3);
            }
            if ((gpioValTemp6 & bitMask(0)) != 0) {
                gpioVal |= bitMask(5);
            }
            if ((gpioValTemp5 & bitMask(2)) != 0) {
                gpioVal |= bitMask(6);
            }

        }else if (chipType == ChipType.CHIP_CH9102F){
            // CHIP_CH9102F maps pins 0 to 4, all taken from the middle byte of each group, with a
            // scattered bit order. Example: an enable byte 1 of 0x82 sets bits 1 and 7, which are
            // pins 0 and 1, giving gpioEnable 0x0003.
            if ((gpioEnableTemp1 & bitMask(1)) != 0) {
                gpioEnable |= bitMask(0);
            }
            if ((gpioEnableTemp1 & bitMask(7)) != 0) {
                gpioEnable |= bitMask(1);
            }
            if ((gpioEnableTemp1 & bitMask(4)) != 0) {
                gpioEnable |= bitMask(2);
            }
            if ((gpioEnableTemp1 & bitMask(6)) != 0) {
                gpioEnable |= bitMask(3);
            }
            if ((gpioEnableTemp1 & bitMask(3)) != 0) {
                gpioEnable |= bitMask(4);
            }

            if ((gpioDirTemp2 & bitMask(1)) != 0) {
                gpioDir |= bitMask(0);
            }
            if ((gpioDirTemp2 & bitMask(7)) != 0) {
                gpioDir |= bitMask(1);
            }
            if ((gpioDirTemp2 & bitMask(4)) != 0) {
                gpioDir |= bitMask(2);
            }
            if ((gpioDirTemp2 & bitMask(6)) != 0) {
                gpioDir |= bitMask(3);
            }
            if ((gpioDirTemp2 & bitMask(3)) != 0) {
                gpioDir |= bitMask(4);
            }

            if ((gpioValTemp5 & bitMask(1)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioValTemp5 & bitMask(7)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioValTemp5 & bitMask(4)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioValTemp5 & bitMask(6)) != 0) {
                gpioVal |= bitMask(3);
            }
            if ((gpioValTemp5 & bitMask(3)) != 0) {
                gpioVal |= bitMask(4);
            }
        }else if (chipType == ChipType.CHIP_CH9101UH||chipType == ChipType.CHIP_CH9101U||chipType == ChipType.CHIP_CH9101H){
            // CHIP_CH9101UH, CHIP_CH9101U and CHIP_CH9101H share one table: pins 0 and 1 come from
            // byte 2 of each group, pins 2 to 4 from byte 0 and pin 6 from byte 1. Pin 5 has no
            // source bit and always reads disabled, IN and LOW.
            if ((gpioEnableTemp2 & bitMask(2)) != 0) {
                gpioEnable |= bitMask(0);
            }
            if ((gpioEnableTemp2 & bitMask(3)) != 0) {
                gpioEnable |= bitMask(1);
            }
            if ((gpioEnableTemp & bitMask(3)) != 0) {
                gpioEnable |= bitMask(2);
            }
            if ((gpioEnableTemp & bitMask(2)) != 0) {
                gpioEnable |= bitMask(3);
            }
            if ((gpioEnableTemp & bitMask(5)) != 0) {
                gpioEnable |= bitMask(4);
            }
            if ((gpioEnableTemp1 & bitMask(4)) != 0) {
                gpioEnable |= bitMask(6);
            }

            if ((gpioDirTemp3 & bitMask(2)) != 0) {
                gpioDir |= bitMask(0);
            }
            if ((gpioDirTemp3 & bitMask(3)) != 0) {
                gpioDir |= bitMask(1);
            }
            if ((gpioDirTemp1 & bitMask(3)) != 0) {
                gpioDir |= bitMask(2);
            }
            if ((gpioDirTemp1 & bitMask(2)) != 0) {
                gpioDir |= bitMask(3);
            }
            if ((gpioDirTemp1 & bitMask(5)) != 0) {
                gpioDir |= bitMask(4);
            }
            if ((gpioDirTemp2 & bitMask(4)) != 0) {
                gpioDir |= bitMask(6);
            }

            if ((gpioValTemp6 & bitMask(2)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioValTemp6 & bitMask(3)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioValTemp4 & bitMask(3)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioValTemp4 & bitMask(2)) != 0) {
                gpioVal |= bitMask(3);
            }
            if ((gpioValTemp4 & bitMask(5)) != 0) {
                gpioVal |= bitMask(4);
            }
            if ((gpioValTemp5 & bitMask(4)) != 0) {
                gpioVal |= bitMask(6);
            }
        }else if (chipType == ChipType.CHIP_CH9101RY){
            // CHIP_CH9101RY maps pins 0 to 3 in each of the three groups: pin 0 from bit 3 of byte
            // 0, pins 1 and 2 from bits 3 and 2 of byte 2, and pin 3 from bit 4 of byte 1.
            if ((gpioEnableTemp & bitMask(3)) != 0) {
                gpioEnable |= bitMask(0);
            }
            if ((gpioEnableTemp2 & bitMask(3)) != 0) {
                gpioEnable |= bitMask(1);
            }
            if ((gpioEnableTemp2 & bitMask(2)) != 0) {
                gpioEnable |= bitMask(2);
            }
            if ((gpioEnableTemp1 & bitMask(4)) != 0) {
                gpioEnable |= bitMask(3);
            }


            if ((gpioDirTemp1 & bitMask(3)) != 0) {
                gpioDir |= bitMask(0);
            }
            if ((gpioDirTemp3 & bitMask(3)) != 0) {
                gpioDir |= bitMask(1);
            }
            if ((gpioDirTemp3 & bitMask(2)) != 0) {
                gpioDir |= bitMask(2);
            }
            if ((gpioDirTemp2 & bitMask(4)) != 0) {
                gpioDir |= bitMask(3);
            }

            if ((gpioValTemp4 & bitMask(3)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioValTemp6 & bitMask(3)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioValTemp6 & bitMask(2)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioValTemp5 & bitMask(4)) != 0) {
                gpioVal |= bitMask(3);
            }
        }else {
            // 未存在的产品
        }
        // A chip type matched by none of the branches still performs both reads and returns 0 for
        // all three masks. This method does not itself check for a null type or for
        // hasGpio.
        return new GpioAllStatus(gpioEnable,gpioDir,gpioVal);
    }

    /**
     * Sets the enable and direction of one GPIO. The index must lie in 0 to gpioCount - 1,
     * otherwise GpioStatusException is thrown. A failed transfer in the non-CH344 path returns
     * false instead of throwing.
     */
    public static boolean configureGpio(UsbDeviceConnection connection, ChipEntity chipEntity, int index, boolean enable, GpioDirection direction) throws GpioStatusException {

        ChipType chipType = chipEntity.chipType;
        if (chipType == null)
            throw new GpioStatusException("failed to obtain chip detailed type");
        if (!chipType.hasGpio)
            throw new GpioStatusException("the library doesn't support gpio of the chip");
        // The range comes from chipType.gpioCount, not from the pin tables below. If a type's
        // gpioCount covers an index that its table has no entry for, that index passes this check,
        // changes no raw bit, and still leads to both writes of the bytes as read.
        if (index < 0 || index >= chipType.gpioCount)
            throw new GpioStatusException("the gpio index is invalid");
        // CHIP_CH344L and CHIP_CH344Q take a shorter path without readGpioState: one 4-byte read,
        // a change to two 16-bit words, and a single write. On this path a failed read throws,
        // while a failed write returns false.
        if (chipType == ChipType.CHIP_CH344L||chipType == ChipType.CHIP_CH344Q) {
            byte[] bytes = new byte[4];
            if (DeviceKeys.controlIn(connection,
                    173,
                    0,
                    0,
                    bytes) < 0){
                throw new GpioStatusException("failed to obtain chip GPIO enable status");
            }
            // 前两个字节为使能，后两个字节为方向
            int enableBits = (bytes[0] & 0xff) << 8 | bytes[1] & 0xff;
            int dirBits = bytes[3] & 0xff | (bytes[2] & 0xff) << 8;
            short enableMask = bitMask(index);
            // Only the bit for index changes; every other pin keeps the enable and direction it
            // had when read.
            enableBits = enable ? enableBits | enableMask : enableBits & ~enableMask;
            short dirMask = bitMask(index);
            dirBits = direction == GpioDirection.OUT ? dirMask | dirBits : ~dirMask & dirBits;
            // The two words are split across value and index: value holds the high byte of dirBits
            // above the high byte of enableBits, and index holds the low byte of dirBits above the
            // low byte of enableBits. Example: enabling index 9 as OUT from 0x0003 and 0x0001
            // gives enableBits 0x0203 and dirBits 0x0201, so value is 0x0202 and index is 0x0103.
            return DeviceKeys.controlOut(connection,
                    170,
                    0xff00 & dirBits | (enableBits & 0xff00) >> 8,
                    (dirBits & 0xff) << 8 | enableBits & 0xff,
                    DeviceKeys.TIMEOUT) >= 0;
        }

        // For other types the logical masks come from readGpioState, and a failure there throws
        // GpioStatusException; only the two raw reads further down return false on failure.
        GpioAllStatus gpioState = readGpioState(connection,chipEntity);
        short gpioEnable = gpioState.gpioEnable;
        short gpioDir = gpioState.gpioDir;
        short gpioVal = gpioState.gpioVal;

        // Only the bit for index changes in the logical masks. The casts are needed because the
        // bit operations produce int.
        gpioEnable = enable? (short) (gpioEnable | bitMask(index)) : (short) (gpioEnable & ~bitMask(index));
        gpioDir = direction == GpioDirection.OUT ? (short) (gpioDir | bitMask(index)) : (short) (gpioDir & ~bitMask(index));

        // The raw bytes are read again rather than rebuilt from the masks, so bits that no logical
        // pin claims, and the level bytes, go back to the device as it reported them.
        // readGpioState has already made the same two reads, so this path makes four reads in
        // total.
        byte[] data_in = new byte[8];

        if (DeviceKeys.controlIn(connection,
                173,
                0,
                0,
                data_in) < 0){
            return false;
        }
        byte test_temp_e_b = data_in[0];
        byte test_temp_e1_b = data_in[1];
        byte test_temp_e2_b = data_in[2];

        if (DeviceKeys.controlIn(connection,
                169,
                0,
                0,
                data_in) < 0){
            return false;
        }
        byte test_temp_d1_b = data_in[0];
        byte test_temp_d2_b = data_in[1];
        byte test_temp_d3_b = data_in[2];
        byte test_temp_v1_b = data_in[3];
        byte test_temp_v2_b = data_in[4];
        // After the branches the result goes out in two writes: request 170 with value
        // test_temp_e_b | test_temp_d1_b << 8 and index test_temp_d2_b << 8 | test_temp_e1_b, then
        // request 172 with value test_temp_d3_b | test_temp_v3_b << 8 and index test_temp_e2_b.
        // The && short-circuits, so the second write is sent only when the first returns a
        // non-negative result, and true requires both to succeed.
        byte test_temp_v3_b = data_in[5];

        /* 添加各个产品的适配 */
        if (chipType == ChipType.CHIP_CH9103M){
            // For CHIP_CH9103M each of the twelve pins is written back to the raw bit it was read
            // from. An enabled pin sets its raw enable bit and copies its direction bit from
            // gpioDir; a disabled pin clears only its enable bit and leaves its raw direction bit
            // as read. Pins other than index are rebuilt from masks read moments earlier, so they
            // normally reproduce the raw bits just read. Example: enabling pin 5 as OUT sets bit 6
            // of test_temp_e_b and of test_temp_d1_b.
            if ((gpioEnable & bitMask(0))  != 0) {
                test_temp_e_b = (byte) (test_temp_e_b  | bitMask(3));
                test_temp_d1_b = (byte) ((gpioDir & bitMask(0)) != 0? (test_temp_d1_b | bitMask(3)) :(test_temp_d1_b & ~bitMask(3)));
            }else {
                test_temp_e_b = (byte) (test_temp_e_b  & ~bitMask(3));

            }
            if ((gpioEnable & bitMask(1)) != 0) {
                test_temp_e_b =  (byte) (test_temp_e_b | bitMask(2));
                test_temp_d1_b =  (byte) ((gpioDir & bitMask(1)) != 0? (test_temp_d1_b | bitMask(2)) : (test_temp_d1_b & ~bitMask(2)));
            }else {

                test_temp_e_b =  (byte) (test_temp_e_b & ~bitMask(2));
            }
            if ((gpioEnable & bitMask(2)) != 0) {
                test_temp_e2_b =  (byte) (test_temp_e2_b | bitMask(2));
                test_temp_d3_b =  (byte) ((gpioDir & bitMask(2)) != 0? (test_temp_d3_b | bitMask(2)) : (test_temp_d3_b & ~bitMask(2)));
            }else {
                test_temp_e2_b =  (byte) (test_temp_e2_b & ~bitMask(2));
            }
            if ((gpioEnable & bitMask(3)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(6));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(3)) != 0? (test_temp_d2_b | bitMask(6)) : (test_temp_d2_b & ~bitMask(6)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(6));
            }
            if ((gpioEnable & bitMask(4)) != 0) {
                test_temp_e_b =  (byte) (test_temp_e_b | bitMask(0));
                test_temp_d1_b =  (byte) ((gpioDir & bitMask(4)) != 0? (test_temp_d1_b | bitMask(0)) : (test_temp_d1_b & ~bitMask(0)));
            }else {
                test_temp_e_b =  (byte) (test_temp_e_b & ~bitMask(0));
            }
            if ((gpioEnable & bitMask(5)) != 0) {
                test_temp_e_b =  (byte) (test_temp_e_b | bitMask(6));
                test_temp_d1_b =  (byte) ((gpioDir & bitMask(5)) != 0? (test_temp_d1_b | bitMask(6)) : (test_temp_d1_b & ~bitMask(6)));
            }else {
                test_temp_e_b =  (byte) (test_temp_e_b & ~bitMask(6));
            }
            if ((gpioEnable & bitMask(6)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(3));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(6)) != 0? (test_temp_d2_b | bitMask(3)) : (test_temp_d2_b & ~bitMask(3)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(7)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(5));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(7)) != 0? (test_temp_d2_b | bitMask(5)) : (test_temp_d2_b & ~bitMask(5)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(5));
            }
            if ((gpioEnable & bitMask(8)) != 0) {
                test_temp_e2_b =  (byte) (test_temp_e2_b | bitMask(0));
                test_temp_d3_b =  (byte) ((gpioDir & bitMask(8)) != 0? (test_temp_d3_b | bitMask(0)) : (test_temp_d3_b & ~bitMask(0)));
            }else {
                test_temp_e2_b =  (byte) (test_temp_e2_b & ~bitMask(0));
            }
            if ((gpioEnable & bitMask(9)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(2));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(9)) != 0? (test_temp_d2_b | bitMask(2)) : (test_temp_d2_b & ~bitMask(2)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(2));
            }
            if ((gpioEnable & bitMask(10)) != 0) {
                test_temp_e_b =  (byte) (test_temp_e_b | bitMask(5));
                test_temp_d1_b =  (byte) ((gpioDir & bitMask(10)) != 0? (test_temp_d1_b | bitMask(5)) : (test_temp_d1_b & ~bitMask(5)));
            }else {
                test_temp_e_b =  (byte) (test_temp_e_b & ~bitMask(5));
            }
            if ((gpioEnable & bitMask(11)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(4));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(11)) != 0? (test_temp_d2_b | bitMask(4)) : (test_temp_d2_b & ~bitMask(4)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(4));
            }

        }else if (chipType == ChipType.CHIP_CH9102X){
            // CHIP_CH9102X writes back the same pins it reads, 0 to 3, 5 and 6. An index of 4
            // matches no entry, so nothing in the raw bytes changes for it.
            if ((gpioEnable & bitMask(0)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(3));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(0)) != 0? (test_temp_d2_b | bitMask(3)) : (test_temp_d2_b & ~bitMask(3)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(1)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(5));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(1)) != 0? (test_temp_d2_b | bitMask(5)) : (test_temp_d2_b & ~bitMask(5)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(5));
            }
            if ((gpioEnable & bitMask(2)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(1));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(2)) != 0? (test_temp_d2_b | bitMask(1)) : (test_temp_d2_b & ~bitMask(1)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(1));
            }
            if ((gpioEnable & bitMask(3)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(7));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(3)) != 0? (test_temp_d2_b | bitMask(7)) : (test_temp_d2_b & ~bitMask(7)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(7));
            }
            if ((gpioEnable & bitMask(5)) != 0) {
                test_temp_e2_b =  (byte) (test_temp_e2_b | bitMask(0));
                test_temp_d3_b =  (byte) ((gpioDir & bitMask(5)) != 0? (test_temp_d3_b | bitMask(0)) : (test_temp_d3_b & ~bitMask(0)));
            }else {
                test_temp_e2_b =  (byte) (test_temp_e2_b & ~bitMask(0));
            }
            if ((gpioEnable & bitMask(6)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(2));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(6)) != 0? (test_temp_d2_b | bitMask(2)) : (test_temp_d2_b & ~bitMask(2)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(2));
            }

        }else if (chipType == ChipType.CHIP_CH9102F){
            // CHIP_CH9102F writes pins 0 to 4 into test_temp_e1_b and test_temp_d2_b only, so
            // test_temp_e_b, test_temp_e2_b, test_temp_d1_b and test_temp_d3_b go back unchanged.
            if ((gpioEnable & bitMask(0)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(1));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(0)) != 0? (test_temp_d2_b | bitMask(1)) : (test_temp_d2_b & ~bitMask(1)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(1));
            }
            if ((gpioEnable & bitMask(1)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(7));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(1)) != 0? (test_temp_d2_b | bitMask(7)) : (test_temp_d2_b & ~bitMask(7)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(7));
            }
            if ((gpioEnable & bitMask(2)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(4));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(2)) != 0? (test_temp_d2_b | bitMask(4)) : (test_temp_d2_b & ~bitMask(4)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(4));
            }
            if ((gpioEnable & bitMask(3)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(6));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(3)) != 0? (test_temp_d2_b | bitMask(6)) : (test_temp_d2_b & ~bitMask(6)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(6));
            }
            if ((gpioEnable & bitMask(4)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(3));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(4)) != 0? (test_temp_d2_b | bitMask(3)) : (test_temp_d2_b & ~bitMask(3)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(3));
            }
        }else if (chipType == ChipType.CHIP_CH9101UH||chipType == ChipType.CHIP_CH9101U||chipType == ChipType.CHIP_CH9101H){
            // This table mirrors the read table for the same three types: pins 0 and 1 go to byte
            // 2, pins 2 to 4 to byte 0 and pin 6 to byte 1, which leaves pin 5 with no raw bit.
            if ((gpioEnable & bitMask(0)) != 0) {
                test_temp_e2_b =  (byte) (test_temp_e2_b | bitMask(2));
                test_temp_d3_b =  (byte) ((gpioDir & bitMask(0)) != 0? (test_temp_d3_b | bitMask(2)) : (test_temp_d3_b & ~bitMask(2)));
            }else {
                test_temp_e2_b =  (byte) (test_temp_e2_b & ~bitMask(2));
            }
            if ((gpioEnable & bitMask(1)) != 0) {
                test_temp_e2_b =  (byte) (test_temp_e2_b | bitMask(3));
                test_temp_d3_b =  (byte) ((gpioDir & bitMask(1)) != 0? (test_temp_d3_b | bitMask(3)) : (test_temp_d3_b & ~bitMask(3)));
            }else {
                test_temp_e2_b =  (byte) (test_temp_e2_b & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(2)) != 0) {
                test_temp_e_b =  (byte) (test_temp_e_b | bitMask(3));
                test_temp_d1_b =  (byte) ((gpioDir & bitMask(2)) != 0? (test_temp_d1_b | bitMask(3)) : (test_temp_d1_b & ~bitMask(3)));
            }else {
                test_temp_e_b =  (byte) (test_temp_e_b & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(3)) != 0) {
                test_temp_e_b =  (byte) (test_temp_e_b | bitMask(2));
                test_temp_d1_b =  (byte) ((gpioDir & bitMask(3)) != 0? (test_temp_d1_b | bitMask(2)) : (test_temp_d1_b & ~bitMask(2)));
            }else {
                test_temp_e_b =  (byte) (test_temp_e_b & ~bitMask(2));
            }
            if ((gpioEnable & bitMask(4)) != 0) {
                test_temp_e_b =  (byte) (test_temp_e_b | bitMask(5));
                test_temp_d1_b =  (byte) ((gpioDir & bitMask(4)) != 0? (test_temp_d1_b | bitMask(5)) : (test_temp_d1_b & ~bitMask(5)));
            }else {
                test_temp_e_b =  (byte) (test_temp_e_b & ~bitMask(5));
            }
            if ((gpioEnable & bitMask(6)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(4));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(6)) != 0? (test_temp_d2_b | bitMask(4)) : (test_temp_d2_b & ~bitMask(4)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(4));
            }
        }else if (chipType == ChipType.CHIP_CH9101RY){
            // CHIP_CH9101RY writes pins 0 to 3 back to the bits readGpioState took them from. A
            // chip type that reaches the final else keeps every raw byte as read, so the two
            // writes echo the device's own bytes.
            if ((gpioEnable & bitMask(0)) != 0) {
                test_temp_e_b =  (byte) (test_temp_e_b | bitMask(3));
                test_temp_d1_b =  (byte) ((gpioDir & bitMask(0)) != 0? (test_temp_d1_b | bitMask(3)) : (test_temp_d1_b & ~bitMask(3)));
            }else {
                test_temp_e_b =  (byte) (test_temp_e_b & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(1)) != 0) {
                test_temp_e2_b =  (byte) (test_temp_e2_b | bitMask(3));
                test_temp_d3_b =  (byte) ((gpioDir & bitMask(1)) != 0? (test_temp_d3_b | bitMask(3)) : (test_temp_d3_b & ~bitMask(3)));
            }else {
                test_temp_e2_b =  (byte) (test_temp_e2_b & ~bitMask(3));
            }
            if ((gpioEnable & bitMask(2)) != 0) {
                test_temp_e2_b =  (byte) (test_temp_e2_b | bitMask(2));
                test_temp_d3_b =  (byte) ((gpioDir & bitMask(2)) != 0? (test_temp_d3_b | bitMask(2)) : (test_temp_d3_b & ~bitMask(2)));
            }else {
                test_temp_e2_b =  (byte) (test_temp_e2_b & ~bitMask(2));
            }
            if ((gpioEnable & bitMask(3)) != 0) {
                test_temp_e1_b =  (byte) (test_temp_e1_b | bitMask(4));
                test_temp_d2_b =  (byte) ((gpioDir & bitMask(3)) != 0? (test_temp_d2_b | bitMask(4)) : (test_temp_d2_b & ~bitMask(4)));
            }else {
                test_temp_e1_b =  (byte) (test_temp_e1_b & ~bitMask(4));
            }
        }else {
            // 未存在的产品
        }

        // 写回使能和方向
        return DeviceKeys.controlOut(connection,
                170,
                test_temp_e_b & 0xff | (test_temp_d1_b & 0xff) << 8,
                (test_temp_d2_b & 0xff) << 8 | test_temp_e1_b & 0xff,
                DeviceKeys.TIMEOUT) >= 0
                && DeviceKeys.controlOut(connection,
                172,
                test_temp_d3_b & 0xff | (test_temp_v3_b & 0xff) << 8,
                test_temp_e2_b & 0xff,
                DeviceKeys.TIMEOUT) >= 0;
    }

    /**
     * Drives one output pin HIGH or LOW. It accepts only a pin whose logical enable and direction
     * bits are both set, throwing GpioStatusException otherwise, and then writes the new level.
     * CHIP_CH344L and CHIP_CH344Q use one write and other types use two. On the non-CH344 path,
     * failed raw reads and writes return false instead of throwing.
     */
    public static boolean setGpioLevel(UsbDeviceConnection connection,ChipEntity chipEntity, int index, GpioLevel level) throws GpioStatusException{

        ChipType chipType = chipEntity.chipType;
        if (chipType == null)
            throw new GpioStatusException("failed to obtain chip detailed type");
        if (!chipType.hasGpio)
            throw new GpioStatusException("the library doesn't support gpio of the chip");
        // The same range rule as configureGpio applies: the bound is chipType.gpioCount, and these
        // checks run before any USB transfer.
        if (index < 0 || index >= chipType.gpioCount)
            throw new GpioStatusException("the gpio index is invalid");
        if (chipType == ChipType.CHIP_CH344L || chipType == ChipType.CHIP_CH344Q){
            // The logical masks come straight from GpioStatusReader. Enable is checked before
            // direction, so a pin that is both disabled and IN reports the enable error.
            GpioAllStatus gpioState = GpioStatusReader.readGpioStatus(connection);
            short gpioEnable = gpioState.gpioEnable;
            short gpioDir = gpioState.gpioDir;
            short gpioVal = gpioState.gpioVal;
            /* 1.使能是1 2.方向是out */
            if ((gpioEnable & bitMask(index)) == 0){
                throw new GpioStatusException("this gpio isn't enabled");
            }
            if ((bitMask(index) & gpioDir) == 0){
                throw new GpioStatusException("this gpio's dir isn't out");
            }
            // indexMask and pinMask hold the same value, 1 << index as a short. pinMask changes
            // gpioVal, and indexMask is packed into the write next to gpioVal.
            short indexMask = (short) (1 << index);
            short pinMask = bitMask(index);
            gpioVal = level == GpioLevel.HIGH ? (short) (pinMask | gpioVal) : (short) (~pinMask & gpioVal);
            // The packing matches configureGpio's CH344 write, with gpioVal in place of dirBits
            // and indexMask in place of enableBits. Example: setting pin 3 HIGH from gpioVal
            // 0x0001 gives gpioVal 0x0009 and indexMask 0x0008, so value is 0x0000 and index is
            // 0x0908. For pin 10 from 0x0001, value is 0x0404 and index is 0x0100.
            return DeviceKeys.controlOut(connection,
                    171,
                    0xff00 & gpioVal | (indexMask & 0xff00) >> 8,
                    (gpioVal & 0xff) << 8 | indexMask & 0xff,
                    DeviceKeys.TIMEOUT) >= 0;
        }
        /* 获取GPIO的使用情况 */
        GpioAllStatus gpioState = readGpioState(connection,chipEntity);
        // Non-CH344 types apply the same enable-then-direction check to the masks from
        // readGpioState before any raw byte changes. The new level is then computed in gpioVal
        // from the bit for index.
        short gpioEnable = gpioState.gpioEnable;
        short gpioDir = gpioState.gpioDir;
        short gpioVal = gpioState.gpioVal;
        /* 1.使能是1 2.方向是out */
        if ((gpioEnable & bitMask(index)) == 0){
            throw new GpioStatusException("this gpio isn't enabled");
        }
        if ((bitMask(index) & gpioDir) == 0){
            throw new GpioStatusException("this gpio's dir isn't out");
        }
        // 需要改变的引脚
        short indexMask = (short) (1 << index);
        /* 改变为高/低电平的状态值 */
        gpioVal = level == GpioLevel.HIGH ? (short) (gpioVal | bitMask(index)) : (short) (gpioVal & ~bitMask(index));


        // As in configureGpio, the raw bytes are fetched again so the level bytes can be changed
        // in place. A failed read here returns false, while a failure inside readGpioState above
        // throws.
        byte[] dataIn = new byte[8];

        if (DeviceKeys.controlIn(connection,
                173,
                0,
                0,
                dataIn) < 0){
            return false;
        }

        byte test_temp_e_b = dataIn[0];
        byte test_temp_e1_b = dataIn[1];
        byte test_temp_e2_b = dataIn[2];

        if (DeviceKeys.controlIn(connection,
                169,
                0,
                0,
                dataIn) < 0){
            return false;
        }

        // test_temp_v1_b, test_temp_v2_b and test_temp_v3_b are the level bytes the branches below
        // may change. On this path the enable and direction bytes are only tested, never modified.
        byte test_temp_d1_b = dataIn[0];
        byte test_temp_d2_b = dataIn[1];
        byte test_temp_d3_b = dataIn[2];
        byte test_temp_v1_b = dataIn[3];
        byte test_temp_v2_b = dataIn[4];
        // After the branches two writes go out: request 171 with value test_temp_v1_b << 8 |
        // writeMask1 and index test_temp_v2_b << 8 | writeMask2, then request 172 with value
        // test_temp_d3_b | test_temp_v3_b << 8 and index test_temp_e2_b. As in configureGpio, the
        // second write is sent only if the first succeeds, and true requires both to succeed.
        byte test_temp_v3_b = dataIn[5];

        // 写入时需要修改的位
        byte writeMask1;
        // writeMask1 and writeMask2 collect the raw bits of the first and second level bytes that
        // this call changes. In each branch, the first test that touches a mask assigns it in both
        // arms, because Java requires definite assignment before the later |= lines compile. Pins
        // stored in the third byte have no mask; their level travels in test_temp_v3_b through the
        // 172 write.
        byte writeMask2;

        if (chipType == ChipType.CHIP_CH9103M){
            // A pin's level changes only if its bit is in indexMask and the freshly read raw
            // enable and direction bits are both set; since indexMask has a single bit, at most
            // one test in a branch succeeds. Example: pin 5 HIGH, with bit 6 set in test_temp_e_b
            // and test_temp_d1_b, sets writeMask1 to 0x40 and bit 6 of test_temp_v1_b, so the
            // first write's value is test_temp_v1_b << 8 | 0x40.
            if ((indexMask & bitMask(0)) != 0 && (test_temp_e_b & bitMask(3)) != 0 && (test_temp_d1_b & bitMask(3)) != 0) {
                writeMask1 = (byte) bitMask(3);
                test_temp_v1_b = (byte) ((gpioVal & bitMask(0)) != 0 ? (test_temp_v1_b | bitMask(3)) : (test_temp_v1_b & ~bitMask(3)));
            }else {
                writeMask1 = 0;
            }
            if ((indexMask & bitMask(1)) != 0 && (test_temp_e_b & bitMask(2)) != 0 && (test_temp_d1_b & bitMask(2)) != 0) {
                writeMask1 |= bitMask(2);
                test_temp_v1_b = (byte) ((gpioVal & bitMask(1)) != 0 ? (test_temp_v1_b | bitMask(2)) : (test_temp_v1_b & ~bitMask(2)));
            }
            // Pin 2, like pin 8, lives in the third byte, so it updates test_temp_v3_b without
            // touching either mask. The change reaches the device only through the 172 write.
            if ((indexMask & bitMask(2)) != 0 && (test_temp_e2_b & bitMask(2)) != 0 && (test_temp_d3_b & bitMask(2)) != 0) {
                test_temp_v3_b = (byte) ((gpioVal & bitMask(2)) != 0 ? (test_temp_v3_b | bitMask(2)) : (test_temp_v3_b & ~bitMask(2)));
            }
            if ((indexMask & bitMask(3)) != 0 && (test_temp_e1_b & bitMask(6)) != 0 && (test_temp_d2_b & bitMask(6)) != 0) {
                writeMask2 = (byte) bitMask(6);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(3)) != 0 ? (test_temp_v2_b | bitMask(6)) : (test_temp_v2_b & ~bitMask(6)));
            }else {
                writeMask2 = 0;
            }
            if ((indexMask & bitMask(4)) != 0 && (test_temp_e_b & bitMask(0)) != 0 && (test_temp_d1_b & bitMask(0)) != 0) {
                writeMask1 |= bitMask(0);
                test_temp_v1_b = (byte) ((gpioVal & bitMask(4)) != 0 ? (test_temp_v1_b | bitMask(0)) : (test_temp_v1_b & ~bitMask(0)));
            }
            if ((indexMask & bitMask(5)) != 0 && (test_temp_e_b & bitMask(6)) != 0 && (test_temp_d1_b & bitMask(6)) != 0) {
                writeMask1 |= bitMask(6);
                test_temp_v1_b = (byte) ((gpioVal & bitMask(5)) != 0 ? (test_temp_v1_b | bitMask(6)) : (test_temp_v1_b & ~bitMask(6)));
            }
            if ((indexMask & bitMask(6)) != 0 && (test_temp_e1_b & bitMask(3)) != 0 && (test_temp_d2_b & bitMask(3)) != 0) {
                writeMask2 |= bitMask(3);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(6)) != 0 ? (test_temp_v2_b | bitMask(3)) : (test_temp_v2_b & ~bitMask(3)));
            }
            if ((indexMask & bitMask(7)) != 0 && (test_temp_e1_b & bitMask(5)) != 0 && (test_temp_d2_b & bitMask(5)) != 0) {
                writeMask2 |= bitMask(5);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(7)) != 0 ? (test_temp_v2_b | bitMask(5)) : (test_temp_v2_b & ~bitMask(5)));
            }
            if ((indexMask & bitMask(8)) != 0 && (test_temp_e2_b & bitMask(0)) != 0 && (test_temp_d3_b & bitMask(0)) != 0) {
                test_temp_v3_b = (byte) ((gpioVal & bitMask(8)) != 0 ? (test_temp_v3_b | bitMask(0)) : (test_temp_v3_b & ~bitMask(0)));
            }
            if ((indexMask & bitMask(9)) != 0 && (test_temp_e1_b & bitMask(2)) != 0 && (test_temp_d2_b & bitMask(2)) != 0) {
                writeMask2 |= bitMask(2);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(9)) != 0 ? (test_temp_v2_b | bitMask(2)) : (test_temp_v2_b & ~bitMask(2)));
            }
            if ((indexMask & bitMask(10)) != 0 && (test_temp_e_b & bitMask(5)) != 0 && (test_temp_d1_b & bitMask(5)) != 0) {
                writeMask1 |= bitMask(5);
                test_temp_v1_b = (byte) ((gpioVal & bitMask(10)) != 0 ? (test_temp_v1_b | bitMask(5)) : (test_temp_v1_b & ~bitMask(5)));
            }
            if ((indexMask & bitMask(11)) != 0 && (test_temp_e1_b & bitMask(4)) != 0 && (test_temp_d2_b & bitMask(4)) != 0) {
                writeMask2 |= bitMask(4);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(11)) != 0 ? (test_temp_v2_b | bitMask(4)) : (test_temp_v2_b & ~bitMask(4)));
            }
        }else if (chipType == ChipType.CHIP_CH9102X){
            // CHIP_CH9102X keeps pins 0 to 3 and 6 in the second level byte, so they feed
            // writeMask2; pin 5 uses the third byte.
            if ((indexMask & bitMask(0)) != 0 && (test_temp_e1_b & bitMask(3)) != 0 && (test_temp_d2_b & bitMask(3)) != 0) {
                writeMask2 = (byte) bitMask(3);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(0)) != 0 ? (test_temp_v2_b | bitMask(3)) : (test_temp_v2_b & ~bitMask(3)));
            }else {
                writeMask2 = 0;
            }
            if ((indexMask & bitMask(1)) != 0 && (test_temp_e1_b & bitMask(5)) != 0 && (test_temp_d2_b & bitMask(5)) != 0) {
                writeMask2 |= bitMask(5);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(1)) != 0 ? (test_temp_v2_b | bitMask(5)) : (test_temp_v2_b & ~bitMask(5)));
            }
            if ((indexMask & bitMask(2)) != 0 && (test_temp_e1_b & bitMask(1)) != 0 && (test_temp_d2_b & bitMask(1)) != 0) {
                writeMask2 |= bitMask(1);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(2)) != 0 ? (test_temp_v2_b | bitMask(1)) : (test_temp_v2_b & ~bitMask(1)));
            }
            if ((indexMask & bitMask(3)) != 0 && (test_temp_e1_b & bitMask(7)) != 0 && (test_temp_d2_b & bitMask(7)) != 0) {
                writeMask2 |= bitMask(7);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(3)) != 0 ? (test_temp_v2_b | bitMask(7)) : (test_temp_v2_b & ~bitMask(7)));
            }
            if ((indexMask & bitMask(5)) != 0 && (test_temp_e2_b & bitMask(0)) != 0 && (test_temp_d3_b & bitMask(0)) != 0) {
                test_temp_v3_b = (byte) ((gpioVal & bitMask(5)) != 0 ? (test_temp_v3_b | bitMask(0)) : (test_temp_v3_b & ~bitMask(0)));
            }
            if ((indexMask & bitMask(6)) != 0 && (test_temp_e1_b & bitMask(2)) != 0 && (test_temp_d2_b & bitMask(2)) != 0) {
                writeMask2 |= bitMask(2);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(6)) != 0 ? (test_temp_v2_b | bitMask(2)) : (test_temp_v2_b & ~bitMask(2)));
            }
            // No pin of this type sits in the first byte, so writeMask1 is first assigned here, as
            // 0.
            writeMask1 = 0;
        }else if (chipType == ChipType.CHIP_CH9102F){
            // CHIP_CH9102F keeps all five pins in the second byte, so only writeMask2 can become
            // nonzero.
            if ((indexMask & bitMask(0)) != 0 && (test_temp_e1_b & bitMask(1)) != 0 && (test_temp_d2_b & bitMask(1)) != 0) {
                writeMask2 = (byte) bitMask(1);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(0)) != 0 ? (test_temp_v2_b | bitMask(1)) : (test_temp_v2_b & ~bitMask(1)));
            }else {
                writeMask2 = 0;
            }
            if ((indexMask & bitMask(1)) != 0 && (test_temp_e1_b & bitMask(7)) != 0 && (test_temp_d2_b & bitMask(7)) != 0) {
                writeMask2 |= bitMask(7);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(1)) != 0 ? (test_temp_v2_b | bitMask(7)) : (test_temp_v2_b & ~bitMask(7)));
            }
            if ((indexMask & bitMask(2)) != 0 && (test_temp_e1_b & bitMask(4)) != 0 && (test_temp_d2_b & bitMask(4)) != 0) {
                writeMask2 |= bitMask(4);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(2)) != 0 ? (test_temp_v2_b | bitMask(4)) : (test_temp_v2_b & ~bitMask(4)));
            }
            if ((indexMask & bitMask(3)) != 0 && (test_temp_e1_b & bitMask(6)) != 0 && (test_temp_d2_b & bitMask(6)) != 0) {
                writeMask2 |= bitMask(6);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(3)) != 0 ? (test_temp_v2_b | bitMask(6)) : (test_temp_v2_b & ~bitMask(6)));
            }
            if ((indexMask & bitMask(4)) != 0 && (test_temp_e1_b & bitMask(3)) != 0 && (test_temp_d2_b & bitMask(3)) != 0) {
                writeMask2 |= bitMask(3);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(4)) != 0 ? (test_temp_v2_b | bitMask(3)) : (test_temp_v2_b & ~bitMask(3)));
            }
            // writeMask1 is assigned 0 for the same reason as in the CHIP_CH9102X branch.
            writeMask1 = 0;
        }else if (chipType == ChipType.CHIP_CH9101UH||chipType == ChipType.CHIP_CH9101U||chipType == ChipType.CHIP_CH9101H){
            // For these three types, pins 0 and 1 change only test_temp_v3_b, pins 2 to 4 build
            // writeMask1, and pin 6 builds writeMask2. Pin 5 matches nothing, so it passes the
            // mask checks above but changes no byte.
            if ((indexMask & bitMask(0)) != 0 && (test_temp_e2_b & bitMask(2)) != 0 && (test_temp_d3_b & bitMask(2)) != 0) {
                test_temp_v3_b = (byte) ((gpioVal & bitMask(0)) != 0 ? (test_temp_v3_b | bitMask(2)) : (test_temp_v3_b & ~bitMask(2)));
            }
            if ((indexMask & bitMask(1)) != 0 && (test_temp_e2_b & bitMask(3)) != 0 && (test_temp_d3_b & bitMask(3)) != 0) {
                test_temp_v3_b = (byte) ((gpioVal & bitMask(1)) != 0 ? (test_temp_v3_b | bitMask(3)) : (test_temp_v3_b & ~bitMask(3)));
            }
            if ((indexMask & bitMask(2)) != 0 && (test_temp_e_b & bitMask(3)) != 0 && (test_temp_d1_b & bitMask(3)) != 0) {
                writeMask1 = (byte) bitMask(3);
                test_temp_v1_b = (byte) ((gpioVal & bitMask(2)) != 0 ? (test_temp_v1_b | bitMask(3)) : (test_temp_v1_b & ~bitMask(3)));
            }else {
                writeMask1 = 0;
            }
            if ((indexMask & bitMask(3)) != 0 && (test_temp_e_b & bitMask(2)) != 0 && (test_temp_d1_b & bitMask(2)) != 0) {
                writeMask1 |= bitMask(2);
                test_temp_v1_b = (byte) ((gpioVal & bitMask(3)) != 0 ? (test_temp_v1_b | bitMask(2)) : (test_temp_v1_b & ~bitMask(2)));
            }
            if ((indexMask & bitMask(4)) != 0 && (test_temp_e_b & bitMask(5)) != 0 && (test_temp_d1_b & bitMask(5)) != 0) {
                writeMask1 |= bitMask(5);
                test_temp_v1_b = (byte) ((gpioVal & bitMask(4)) != 0 ? (test_temp_v1_b | bitMask(5)) : (test_temp_v1_b & ~bitMask(5)));
            }
            if ((indexMask & bitMask(6)) != 0 && (test_temp_e1_b & bitMask(4)) != 0 && (test_temp_d2_b & bitMask(4)) != 0) {
                writeMask2 = (byte) bitMask(4);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(6)) != 0 ? (test_temp_v2_b | bitMask(4)) : (test_temp_v2_b & ~bitMask(4)));
            }else {
                writeMask2 = 0;
            }
        }else if (chipType == ChipType.CHIP_CH9101RY) {
            // CHIP_CH9101RY follows the same split: pin 0 sets writeMask1, pins 1 and 2 change
            // test_temp_v3_b, and pin 3 sets writeMask2.
            if ((indexMask & bitMask(0)) != 0 && (test_temp_e_b & bitMask(3)) != 0 && (test_temp_d1_b & bitMask(3)) != 0) {
                writeMask1 = (byte) bitMask(3);
                test_temp_v1_b = (byte) ((gpioVal & bitMask(0)) != 0 ? (test_temp_v1_b | bitMask(3)) : (test_temp_v1_b & ~bitMask(3)));
            }else {
                writeMask1 = 0;
            }
            if ((indexMask & bitMask(1)) != 0 && (test_temp_e2_b & bitMask(3)) != 0 && (test_temp_d3_b & bitMask(3)) != 0) {
                test_temp_v3_b = (byte) ((gpioVal & bitMask(1)) != 0 ? (test_temp_v3_b | bitMask(3)) : (test_temp_v3_b & ~bitMask(3)));
            }
            if ((indexMask & bitMask(2)) != 0 && (test_temp_e2_b & bitMask(2)) != 0 && (test_temp_d3_b & bitMask(2)) != 0) {
                test_temp_v3_b = (byte) ((gpioVal & bitMask(2)) != 0 ? (test_temp_v3_b | bitMask(2)) : (test_temp_v3_b & ~bitMask(2)));
            }
            if ((indexMask & bitMask(3)) != 0 && (test_temp_e1_b & bitMask(4)) != 0 && (test_temp_d2_b & bitMask(4)) != 0) {
                writeMask2 = (byte) bitMask(4);
                test_temp_v2_b = (byte) ((gpioVal & bitMask(3)) != 0 ? (test_temp_v2_b | bitMask(4)) : (test_temp_v2_b & ~bitMask(4)));
            }else {
                writeMask2 = 0;
            }
        }else {
            // 未存在的产品
            writeMask2 = 0;
            // An unlisted chip type sends both masks as 0 and the level bytes as read, so both
            // writes still go out with unchanged values.
            writeMask1 = 0;
        }

        // 写回电平值
        return DeviceKeys.controlOut(connection,
                171,
                (test_temp_v1_b & 0xff) << 8 | writeMask1 & 0xff,
                writeMask2 & 0xff | (test_temp_v2_b & 0xff) << 8,
                DeviceKeys.TIMEOUT) >= 0
                && DeviceKeys.controlOut(connection,
                172,
                test_temp_d3_b & 0xff | (test_temp_v3_b & 0xff) << 8,
                test_temp_e2_b & 0xff,
                DeviceKeys.TIMEOUT) >= 0;
    }

    /**
     * 读取GPIO的电平值
     */
    public static short readGpioInputs(UsbDeviceConnection connection, ChipEntity chipEntity) throws GpioStatusException {
        // Returns the raw level mask only. Unlike listGpios and setGpioLevel it does not check
        // hasGpio, enable or direction, so a disabled or output pin still reports whatever level
        // bit the device returns.
        ChipType chipType = chipEntity.chipType;
        if (chipType == null){
            throw new GpioStatusException("failed to obtain chip detailed type");
        }
        if (chipType == ChipType.CHIP_CH344L || chipType == ChipType.CHIP_CH344Q){
            // CHIP_CH344L and CHIP_CH344Q read 4 bytes and take the level word from bytes 2 and 3,
            // high byte first. Example: bytes 2 and 3 of 0x04 and 0x01 give 0x0401, which is pins
            // 0 and 10 HIGH. A level word with bit 15 set comes back as a negative short.
            byte[] bytes = new byte[4];
            if (DeviceKeys.controlIn(connection,
                    169,
                    0,
                    0,
                    bytes) < 0){
                throw new GpioStatusException("failed to obtain chip GPIO information");
            }
            byte gpio_value_1 = bytes[2];
            byte gpio_value_2 = bytes[3];
            short gpioVal = (short) ((gpio_value_1 & 0xff)<<8 | (gpio_value_2 & 0xff));
            return gpioVal;
        }
        // Other types read 8 bytes with the same request as readGpioState's second read and decode
        // only bytes 3 to 5. The tables below match that method's level tables entry for entry, so
        // both report the same level for the same raw bytes.
        byte[] bytes = new byte[8];
        short gpioVal = 0;
        byte gpioValTemp1        ;
        byte gpioValTemp2        ;
        byte gpioValTemp3        ;
        byte gpioValTemp4        ;
        byte gpioValTemp5        ;
        byte gpioValTemp6        ;
        if (DeviceKeys.controlIn(connection,
                169,
                0,
                0,
                bytes) < 0){
            // A failed read throws here, unlike the false returns in configureGpio and
            // setGpioLevel.
            throw new GpioStatusException("failed to obtain chip GPIO information");
        }
        gpioValTemp1 = bytes[0];
        gpioValTemp2 = bytes[1];
        gpioValTemp3 = bytes[2];
        gpioValTemp4 = bytes[3];
        gpioValTemp5 = bytes[4];
        gpioValTemp6 = bytes[5];

        /* 各个产品的适配 */
        if (chipType == ChipType.CHIP_CH9103M){
            // CHIP_CH9103M covers twelve pins. Example: val bytes 0x09, 0x00, 0x00 set bits 0 and
            // 3 of byte 3, which are pins 4 and 0, giving 0x0011.
            if ((gpioValTemp4 & bitMask(3)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioValTemp4 & bitMask(2)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioValTemp6 & bitMask(2)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioValTemp5 & bitMask(6)) != 0) {
                gpioVal |= bitMask(3);
            }
            if ((gpioValTemp4 & bitMask(0)) != 0) {
                gpioVal |= bitMask(4);
            }
            if ((gpioValTemp4 & bitMask(6)) != 0) {
                gpioVal |= bitMask(5);
            }
            if ((gpioValTemp5 & bitMask(3)) != 0) {
                gpioVal |= bitMask(6);
            }
            if ((gpioValTemp5 & bitMask(5)) != 0) {
                gpioVal |= bitMask(7);
            }
            if ((gpioValTemp6 & bitMask(0)) != 0) {
                gpioVal |= bitMask(8);
            }
            if ((gpioValTemp5 & bitMask(2)) != 0) {
                gpioVal |= bitMask(9);
            }
            if ((gpioValTemp4 & bitMask(5)) != 0) {
                gpioVal |= bitMask(10);
            }
            if ((gpioValTemp5 & bitMask(4)) != 0) {
                gpioVal |= bitMask(11);
            }
        }else if (chipType == ChipType.CHIP_CH9102X){
            // CHIP_CH9102X leaves bit 4 clear, matching readGpioState.
            if ((gpioValTemp5 & bitMask(3)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioValTemp5 & bitMask(5)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioValTemp5 & bitMask(1)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioValTemp5 & bitMask(7)) != 0) {
                gpioVal |= bitMask(3);
            }
            if ((gpioValTemp6 & bitMask(0)) != 0) {
                gpioVal |= bitMask(5);
            }
            if ((gpioValTemp5 & bitMask(2)) != 0) {
                gpioVal |= bitMask(6);
            }
        }else if (chipType == ChipType.CHIP_CH9102F){
            if ((gpioValTemp5 & bitMask(1)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioValTemp5 & bitMask(7)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioValTemp5 & bitMask(4)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioValTemp5 & bitMask(6)) != 0) {
                gpioVal |= bitMask(3);
            }
            if ((gpioValTemp5 & bitMask(3)) != 0) {
                gpioVal |= bitMask(4);
            }
        }else if (chipType == ChipType.CHIP_CH9101UH||chipType == ChipType.CHIP_CH9101U||chipType == ChipType.CHIP_CH9101H){
            if ((gpioValTemp6 & bitMask(2)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioValTemp6 & bitMask(3)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioValTemp4 & bitMask(3)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioValTemp4 & bitMask(2)) != 0) {
                gpioVal |= bitMask(3);
            }
            if ((gpioValTemp4 & bitMask(5)) != 0) {
                gpioVal |= bitMask(4);
            }
            if ((gpioValTemp5 & bitMask(4)) != 0) {
                gpioVal |= bitMask(6);
            }
        }else if (chipType == ChipType.CHIP_CH9101RY){
            if ((gpioValTemp4 & bitMask(3)) != 0) {
                gpioVal |= bitMask(0);
            }
            if ((gpioValTemp6 & bitMask(3)) != 0) {
                gpioVal |= bitMask(1);
            }
            if ((gpioValTemp6 & bitMask(2)) != 0) {
                gpioVal |= bitMask(2);
            }
            if ((gpioValTemp5 & bitMask(4)) != 0) {
                gpioVal |= bitMask(3);
            }
        }else {
            // 未存在的产品
        }
        // Types outside the tables return 0, which is the same value as every pin LOW.
        return gpioVal;
    }



    /**
     * Renders a byte as eight '0' or '1' characters, most significant bit first. The & 0xFF drops
     * sign extension, so a negative byte prints its raw pattern. Example: (byte) 0xA5 gives
     * 10100101 and (byte) -1 gives 11111111.
     */
    public static String byteToBits(byte a) {
        int b = a & 0xFF;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 8; i++) {
            // 128 >> i walks the test bit from 0x80 down to 0x01; >> binds tighter than &, so each
            // step tests one bit of b.
            sb.append((128 >> i & b)!=0?"1":"0");
        }
        return sb.toString();
    }
    /**
     * The 16-bit counterpart of byteToBits, masking with 0xFFFF so a negative short prints its raw
     * bits. Example: (short) 0x8001 gives a 1, fourteen 0s and a final 1.
     */
    public static String shortToBits(short a) {
        int b = a & 0xFFFF;
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 16; i++) {
            // 32768 >> i tests bits 15 down to 0 in turn.
            sb.append((32768 >> i & b)!=0?"1":"0");
        }
        return sb.toString();
    }

    /**
     * 整合的位运算
     */
    public static short bitMask(int n) {
        // Builds the mask for bit n of a 16-bit value. n from 0 to 14 gives a positive short, and
        // n = 15 gives -32768, the 0x8000 pattern. For n from 16 to 31 the result is 0 because the
        // cast cuts off the set bit, and Java uses only the low five bits of the shift distance,
        // so bitMask(32) is 1 again. Callers test results with != 0, which also works for the
        // negative value at 15.
        return (short) (1 << n);
    }
}
