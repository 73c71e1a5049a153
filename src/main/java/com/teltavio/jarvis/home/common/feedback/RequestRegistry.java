/*
 * Lets one thread wait for a result that another thread supplies, matched by a numeric id.
 * createRequest registers a Request in a static map. The producer finds it with getRequest(id),
 * calls setResult and then release. The waiter calls awaitAndRemove, then reads getResult.
 */
package com.teltavio.jarvis.home.common.feedback;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestRegistry {

    private static Map<Integer, Request> pending = new ConcurrentHashMap<>();
    private static final RequestRegistry INSTANCE = new RequestRegistry();
    private static final AtomicInteger nextId = new AtomicInteger(1);

    public static RequestRegistry getInstance() {
        return INSTANCE;
    }

    private RequestRegistry() {

    }

    public Request createRequest() {
        Request request = new Request();
        pending.put(request.getId(), request);
        return request;
    }

    public Request getRequest(int id) {
        return pending.get(id);
    }

    public class Request {

        private int id;
        private Object result;
        private CountDownLatch latch;

        public Request() {
            // incrementAndGet on a counter that starts at 1, so the first request gets id 2, then
            // 3.
            this.id = nextId.incrementAndGet();
            this.latch = new CountDownLatch(1);
        }

        public int getId() {
            return id;
        }

        public void setResult(Object result) {
            this.result = result;
        }

        public Object getResult() {
            return result;
        }

        /**
         * Returns early on interrupt, restoring the flag, possibly before any result is set. This
         * is the only place an entry leaves the map.
         */
        public void awaitAndRemove() {
            try {
                this.latch.await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            RequestRegistry.pending.remove(id);
        }

        /**
         * Call after setResult: countDown makes the stored result visible to the thread returning
         * from await.
         */
        public void release() {
            this.latch.countDown();
        }

    }

}
