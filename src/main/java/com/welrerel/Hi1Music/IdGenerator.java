/*
 * Keeps one atomic counter shared by the whole process.
 */
package com.welrerel.Hi1Music;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Hands out process-wide increasing ids (used as job ids and PendingIntent request codes).
 */
public final class IdGenerator {
    private static final AtomicInteger lastId = new AtomicInteger();

    private IdGenerator() {
    }

    /**
     * Thread-safe: each call returns a value larger than every earlier one.
     */
    public static int nextId() {
        // The counter starts at 0, so the first id is 1.
        return lastId.incrementAndGet();
    }
}
