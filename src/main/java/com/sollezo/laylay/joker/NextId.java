/*
 * Hands out increasing ints from one atomic counter shared by all threads.
 */
package com.sollezo.laylay.joker;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Request codes for PendingIntents, so that intents which differ only in extras stay apart.
 * Seeded from the clock so that codes of an earlier process are not handed out again.
 */
public final class NextId {
    /**
     * The mask keeps the seed non-negative and below 2^30, which leaves about a billion increments
     * before the value would overflow.
     */
    private static final AtomicInteger NEXT = new AtomicInteger((int) (System.currentTimeMillis() & 0x3FFFFFFF));

    private NextId() {
    }

    public static int next() {
        return NEXT.incrementAndGet();
    }
}
