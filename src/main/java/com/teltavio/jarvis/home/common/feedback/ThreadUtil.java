/*
 * Runs Task objects either on the Android main thread through a Handler or on a shared thread
 * pool, logging each hand-off with the task's tag.
 */
package com.teltavio.jarvis.home.common.feedback;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ThreadUtil {

    public static ThreadGroup mainGroup = new ThreadGroup("JarvisService");
    /**
     * At most ten worker threads; further tasks wait in the pool's queue.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(10);

    /**
     * Returns at once; the task runs later on the UI thread.
     */
    public static void postInMainThread(Context context, Task task) {
        task.logger.info("AndroidThreadUtil", "postInMainThread2: " + task.getTag());
        Handler handler = new Handler(context.getMainLooper());
        handler.post(task);
    }

    public static void postInNewThread(Task task) {
        task.logger.info("AndroidThreadUtil", "postInNewThread: " + task.getTag());
        executor.execute(task);
    }

    /**
     * Subclasses supply run(). The logger must be non-null because both post methods log through
     * it.
     */
    public static abstract class Task implements Runnable {

        private Logger logger;
        private String tag;

        public Task(Logger logger, String tag) {
            this.logger = logger;
            this.tag = tag;
        }

        public String getTag() {
            return tag;
        }
    }
}
