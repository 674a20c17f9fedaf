package com.taldenex.dws.client.worker;

import java.util.concurrent.TimeUnit;

/**
 * One-slot hand-off of an action to its executor. The slot stays taken until clear().
 *
 * @param <T> action type
 */
public class ActionWrapper<T> {
    private T value;

    /**
     * False while the slot is taken.
     */
    public synchronized boolean set(T action) {
        if (value != null) {
            return false;
        }
        value = action;
        notifyAll();
        return true;
    }

    /**
     * Waits for an action; null when none came within the timeout.
     */
    public synchronized T get(long timeout, TimeUnit unit) throws InterruptedException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        while (value == null) {
            long left = deadline - System.nanoTime();
            if (left <= 0) {
                return null;
            }
            TimeUnit.NANOSECONDS.timedWait(this, left);
        }
        return value;
    }

    public synchronized void clear() {
        value = null;
    }
}
