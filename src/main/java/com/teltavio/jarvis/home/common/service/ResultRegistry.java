/*
 * Hands out numbered slots for results that one thread fills and another waits for. createResult
 * stores each slot under a fresh id in a static concurrent map. A producer finds it with
 * getResult, sets the value and calls complete, and the waiter's awaitAndRemove blocks until then
 * and removes the entry.
 */
package com.teltavio.jarvis.home.common.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class ResultRegistry {

    private static Map<Integer, PendingResult> pending = new ConcurrentHashMap<Integer, PendingResult>();

    private final static ResultRegistry instance = new ResultRegistry();

    /**
     * The counter increments before each read, so the first id handed out is 2.
     */
    private final static AtomicInteger idCounter = new AtomicInteger(1);

    public static ResultRegistry getInstance() {
        return instance;
    }

    private ResultRegistry() {
    }

    public PendingResult createResult() {
        PendingResult result = new PendingResult();
        pending.put(result.getId(), result);
        return result;
    }

    public PendingResult getResult(int id) {
        return pending.get(id);
    }

    public class PendingResult {

        private int id;

        private Object value;

        private CountDownLatch latch;

        public PendingResult() {
            id = idCounter.incrementAndGet();
            latch = new CountDownLatch(1);
        }

        public int getId() {
            return id;
        }

        /**
         * Set the value before complete: the latch then makes it visible to the thread returning
         * from awaitAndRemove.
         */
        public void setValue(Object value) {
            this.value = value;
        }

        public Object getValue() {
            return value;
        }

        /**
         * If the wait is interrupted, the interrupt flag is restored and the entry is still
         * removed, so the value may be unset.
         */
        public void awaitAndRemove() {
            try {
                latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            pending.remove(id);
        }

        public void complete() {
            latch.countDown();
        }

    }

}
