/*
 * Paces bytes per enum constant. Each pass call books its bytes onto a timeline under the
 * constant's monitor, then sleeps outside the lock until its slot. Concurrent readers are
 * therefore spaced by time, not by holding the lock.
 */
package com.drarara.common.flowctrl;

import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * 全局流量控制器：同一控制器放行的字节，平均速率不超过设定的限速
 */
public enum FlowControllers {

    /**
     * 所有分片上传共用的控制器
     */
    RBU_UPLOAD;

    /**
     * 限速，单位KB/s（1KB = 1024字节），0或负数表示不限速
     */
    private volatile int limitedKBps;

    /**
     * 已放行的字节按限速折算后，下一批字节最早可以通过的时间（System.nanoTime）
     */
    private long nextFreeNanos = System.nanoTime();

    public void setLimitedKBps(int limitedKBps) {
        this.limitedKBps = limitedKBps;
    }

    /**
     * 登记刚读出的字节，限速时等待到这些字节按限速应当通过的时间
     */
    void pass(int bytes) throws InterruptedIOException {
        long waitNanos;
        synchronized (this) {
            // Read once, so a concurrent change to 0 can't reach the division below.
            int limit = limitedKBps;
            if (limit <= 0) {
                return;
            }
            long now = System.nanoTime();
            // Subtraction keeps the comparison right across nanoTime wraparound; resetting to now
            // stops idle time from building up a burst allowance.
            if (nextFreeNanos - now < 0) {
                nextFreeNanos = now;
            }
            // At 32 KB/s, 8192 bytes add 8192 * 1e9 / 32768 = 250,000,000 ns, which is a quarter
            // second.
            nextFreeNanos += bytes * 1000000000L / (limit * 1024L);
            waitNanos = nextFreeNanos - now;
        }
        try {
            TimeUnit.NANOSECONDS.sleep(waitNanos);
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports the interruption as an IOException, which
            // read callers already handle.
            Thread.currentThread().interrupt();
            throw new InterruptedIOException("flow control wait interrupted");
        }
    }
}
