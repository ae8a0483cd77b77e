/*
 * Keeps per-port overrun, parity and frame error counts in a map from serialId to a mutable
 * ErrorCounter. initCounters creates the entries, and the increment methods only touch ports that
 * already have one. The getters return -3 for a port without one.
 */
package app.usb.chip.base;

import java.util.HashMap;

//串口芯片状态计数器
public abstract class ChipStatusCounters {
    public HashMap<Integer, ErrorCounter> errorCounters = new HashMap<>();

    //增加帧错误
    public void incrementFrameError(int serialId) {
        // An id never set up by initCounters is ignored rather than added.
        if (errorCounters.containsKey(serialId)) {
            ErrorCounter counter = errorCounters.get(serialId);
            if (counter != null) {
                counter.frameCount++;
                errorCounters.put(serialId, counter);
            }
        }
    }

    //增加overrun错误
    public void incrementOverrunError(int serialId) {
        if (errorCounters.containsKey(serialId)) {
            ErrorCounter counter = errorCounters.get(serialId);
            if (counter != null) {
                counter.overrunCount++;
                errorCounters.put(serialId, counter);
            }
        }
    }

    //增加parity错误
    public void incrementParityError(int serialId) {
        if (errorCounters.containsKey(serialId)) {
            ErrorCounter counter = errorCounters.get(serialId);
            if (counter != null) {
                counter.parityCount++;
                errorCounters.put(serialId, counter);
            }
        }
    }

    //为每个串口建立清零的计数器
    public void initCounters(int portNumber) {
        // Replaces the counters for ports 0 to portNumber - 1 with fresh zeroed ones. Keys at or
        // above portNumber from an earlier, larger call stay.
        if (portNumber <= 0) return;
        for (int i = 0; i < portNumber; i++) {
            ErrorCounter counter = new ErrorCounter(0, 0, 0);
            errorCounters.put(i, counter);
        }
    }

    // 获取对应串口的帧错误数
    public int getFrameErrorCount(int serialId) {
        // -3 marks a port with no counter, which callers can tell apart from a real count of zero
        // or more.
        if (errorCounters.containsKey(serialId)) {
            ErrorCounter counter = errorCounters.get(serialId);
            if (counter != null) {
                return counter.frameCount;
            } else {
                return -3;
            }
        } else {
            return -3;
        }
    }

    //获取对应串口的溢出错误数
    public int getOverrunCount(int serialId) {
        if (errorCounters.containsKey(serialId)) {
            ErrorCounter counter = errorCounters.get(serialId);
            if (counter != null) {
                return counter.overrunCount;
            } else {
                return -3;
            }
        } else {
            return -3;
        }
    }

    //获取对应串口的parity错误数
    public int getParityCount(int serialId) {
        if (errorCounters.containsKey(serialId)) {
            ErrorCounter counter = errorCounters.get(serialId);
            if (counter != null) {
                return counter.parityCount;
            } else {
                return -3;
            }
        } else {
            return -3;
        }
    }

    /**
     * Plain holder whose fields are incremented in place. The map keeps the same object, so the
     * put after each increment stores the reference it already holds.
     */
    public static class ErrorCounter {
        public int overrunCount = 0;
        public int parityCount = 0;
        public int frameCount = 0;

        public ErrorCounter(int overrun, int parity, int frame) {
            this.overrunCount = overrun;
            this.parityCount = parity;
            this.frameCount = frame;
        }
    }
}
