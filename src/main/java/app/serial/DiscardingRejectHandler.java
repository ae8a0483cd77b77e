/*
 * Rejection policy under which a refused task is dropped and execute() returns without throwing,
 * unlike the default abort policy.
 */
package app.serial;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

public class DiscardingRejectHandler implements RejectedExecutionHandler {
    public DiscardingRejectHandler(UsbSerialPort usbSerialPort) {
    }

    @Override
    public void rejectedExecution(Runnable runnable, ThreadPoolExecutor threadPoolExecutor) {
        // 拒否されたタスクは黙って破棄する
    }
}
