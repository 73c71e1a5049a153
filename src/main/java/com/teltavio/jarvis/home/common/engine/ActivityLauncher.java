/*
 * Runs ActivityLaunch batches through a process-wide singleton, either directly on the calling
 * thread or on one background launcher thread fed by a bounded queue. launch starts that thread on
 * first use. A HIGH-priority launch from a non-main thread executes inline; any other launch gets
 * a RequestRegistry request and is queued, and the caller returns that request's result. Every
 * execute in this class runs while holding the static lock, so launches never run concurrently
 * here. start and stop change the thread under the class monitor, and stop drops queued launches
 * after releasing their requests.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.config.Platform;
import com.teltavio.jarvis.home.common.engine.activity.ActivityEngine;
import com.teltavio.jarvis.home.common.engine.util.GlobalContext;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.feedback.RequestRegistry;
import com.teltavio.jarvis.home.common.feedback.ThreadUtil;
import com.teltavio.jarvis.home.common.service.FirebaseMsgService;

import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class ActivityLauncher {
    /**
     * Shared by direct and queued execution and by the lazy start in launch. Every tryLock waits
     * at most 5 s; on timeout the launch is skipped and any request it carries is released.
     */
    private static ReentrantLock lock = new ReentrantLock();
    private static ActivityLauncher instance = new ActivityLauncher();
    /**
     * volatile because launch reads it without any lock for its quick "already started" check.
     */
    private volatile Thread thread;
    /**
     * Written both by direct callers in launch and by the launcher thread, so it reflects
     * whichever of them set it last.
     */
    private ActivityLaunch currentActivity;
    private volatile boolean stopped;
    /**
     * Holds at most 50 waiting launches, and put blocks beyond that. The fair flag hands free
     * slots to blocked putters in arrival order.
     */
    private ArrayBlockingQueue<ActivityLaunch> queue = new ArrayBlockingQueue(50, true);

    private ActivityLauncher() {
    }

    public static ActivityLauncher getInstance() {
        return instance;
    }

    /**
     * Returns null for a null activity or a stopped launcher. Otherwise it returns the execute
     * result of an inline run, or the request's result for a queued one.
     */
    public Object launch(ActivityLaunch activity) {
        Object result = null;
        if (activity != null) {
            // The check without the lock keeps the common path cheap. It is repeated under the
            // lock so that concurrent first calls start only one thread.
            if (!this.stopped && this.thread == null) {
                try {
                    if (lock.tryLock(5L, TimeUnit.SECONDS)) {
                        try {
                            if (!this.stopped && this.thread == null) {
                                this.start(activity.getLogger());
                            }
                        } finally {
                            lock.unlock();
                        }
                    } else if (activity.getResult() != null) {
                        activity.getResult().release();
                    }
                } catch (InterruptedException e) {
                    // interrupted while waiting for the lock
                }
            }

            if (!this.stopped) {
                // Low-priority activities and calls from the main thread go through the launcher thread
                if (!Platform.getInstance().isMainThread() && activity.getPriority() != Priority.LOW) {
                    try {
                        if (lock.tryLock(5L, TimeUnit.SECONDS)) {
                            try {
                                this.currentActivity = activity;
                                // execute returns the last result any task produced, so the caller
                                // gets that value directly.
                                result = activity.execute();
                            } finally {
                                lock.unlock();
                            }
                        } else if (activity.getResult() != null) {
                            activity.getResult().release();
                        }
                    } catch (Throwable t) {
                        // This catch sees failures outside the per-task handling in execute, such
                        // as setting the caller device. The finally above has already released the
                        // lock.
                        activity.getLogger().error("ActivityLauncherManager", "Activity failed: " + activity.toString(), t);
                    }
                } else {
                    // The request is attached before queuing so that execute can store each task's
                    // result in it and release it at the end.
                    RequestRegistry.Request request = RequestRegistry.getInstance().createRequest();
                    activity.setResult(request);

                    try {
                        activity.getLogger().debug("ActivityLauncherManager", "New activity: " + activity.toString() + " is pushed in the queue from " + Thread.currentThread().getName());
                        // put blocks while 50 launches are already waiting. Without a launcher thread
                        // (its start above failed) nothing would take it: it is dropped and released.
                        if (this.thread != null) {
                            // Launches from this path always carry a request, which is why the
                            // launcher thread and clearQueue can call getResult().release()
                            // without a null check.
                            this.queue.put(activity);
                        } else {
                            request.release();
                        }
                    } catch (InterruptedException e) {
                        activity.getLogger().info("ActivityLauncherManager", "Launcher thread was just stopped!");
                        request.release();
                    }

                    // For a launch that was dropped rather than executed, this request was
                    // released without any result being set in it.
                    result = request.getResult();
                }
            }
        }

        return result;
    }

    /**
     * Builds a fresh ScopeContext with no ConfigEngine for each call. newLaunch instead reuses the
     * configuration's own context, so launches made from the same ConfigEngine share that scope.
     */
    public static ActivityLaunch newLaunchForEngine(Logger log, EngineListener handler, FirebaseMsgService.CallerDevice caller, GlobalContext gc, Priority priority) {
        ScopeContext context = new ScopeContext(log, gc, (ConfigEngine)null);
        return new ActivityLaunch(log, context, handler, caller, priority);
    }

    public static ActivityLaunch newLaunch(Logger log, EngineListener handler, FirebaseMsgService.CallerDevice caller, ConfigEngine configEngine, Priority priority) {
        ScopeContext context = configEngine.getContext();
        return new ActivityLaunch(log, context, handler, caller, priority);
    }

    /**
     * Does not restart a running launcher: if a thread exists, it calls stop(logger, false) and
     * creates no new thread. stop with restart calls this only after setting thread to null, so
     * that path always starts a fresh thread.
     */
    public void start(final Logger logger) {
        synchronized(ActivityLauncher.class) {
            if (this.thread != null) {
                this.stop(logger, false);
            } else {
                this.currentActivity = null;
                // The thread is created in ThreadUtil.mainGroup.
                this.thread = new Thread(ThreadUtil.mainGroup, new Runnable() {
                    @Override
                    public void run() {
                        while(true) {
                            // A thread that a restart replaced ends too
                            while(!ActivityLauncher.this.stopped && ActivityLauncher.this.thread == Thread.currentThread()) {
                                // The launch is kept here too, as a direct caller also sets currentActivity.
                                ActivityLaunch launch = null;
                                try {
                                    try {
                                        // take blocks until a launch is queued. The interrupt sent
                                        // by stop wakes it with InterruptedException.
                                        launch = ActivityLauncher.this.queue.take();
                                        ActivityLauncher.this.currentActivity = launch;
                                        // Queued launches wait for the same lock as inline HIGH
                                        // launches. If the lock is still not free after 5 s, the
                                        // launch is dropped and its request released.
                                        if (lock.tryLock(5L, TimeUnit.SECONDS)) {
                                            try {
                                                // stopped is checked again because stop may have
                                                // happened while this thread waited for the lock; the
                                                // launch is then dropped and its request released.
                                                if (!ActivityLauncher.this.stopped) {
                                                    launch.execute();
                                                } else {
                                                    launch.getResult().release();
                                                }
                                            } finally {
                                                lock.unlock();
                                            }
                                        } else {
                                            launch.getResult().release();
                                        }
                                    } catch (InterruptedException e) {
                                        // woken up by stop(): a launch already taken is dropped and
                                        // released. If the launcher runs again (a restart replaced this
                                        // thread, which took the launch before it saw the interrupt),
                                        // the launch goes back in the queue for the new thread.
                                        if (launch != null && (ActivityLauncher.this.stopped || !ActivityLauncher.this.queue.offer(launch))) {
                                            launch.getResult().release();
                                        }
                                    }
                                } catch (Throwable t) {
                                    // stop clears currentActivity under this same monitor, so it
                                    // cannot become null between the check and the log call.
                                    synchronized(ActivityLauncher.class) {
                                        if (ActivityLauncher.this.currentActivity != null) {
                                            ActivityLauncher.this.currentActivity.getLogger().error("ActivityLauncherManager", "Activity failed: " + ActivityLauncher.this.currentActivity.toString(), t);
                                        }
                                    }
                                }

                                // Cleared after every iteration, whether the launch ran, was
                                // dropped or failed.
                                ActivityLauncher.this.currentActivity = null;
                            }

                            // The loop only exits once stopped is set or a restart replaced this thread,
                            // and the thread then ends.
                            return;
                        }
                    }
                });
                // Reset before the thread runs, so that the launcher runs again after stop() with
                // restart, and a launch right after it is not dropped. Reset once the thread is set,
                // so that no launch in between starts a second launcher.
                this.stopped = false;
                this.thread.setName("ActivityLauncherManagerThread");
                this.thread.start();
            }

        }
    }

    public ActivityLaunch getCurrentActivity() {
        return this.currentActivity;
    }

    public boolean isRunning() {
        return !this.stopped;
    }

    /**
     * Without restart, the stop runs on a new thread, so this method returns before the launcher
     * has actually stopped; a restart is done when it returns, so the launches that follow run.
     * Launches still queued are dropped without running; their requests are released.
     */
    public void stop(final Logger logger, final boolean restart) {
        // Everything runs under the class monitor, so a stop cannot interleave with start.
        ThreadUtil.Task stop = new ThreadUtil.Task(logger, "ActivityLauncherManager.stop") {
            @Override
            public void run() {
                synchronized(ActivityLauncher.class) {
                    ActivityLauncher.this.stopped = true;
                    // Draining frees queue space, which lets callers blocked in put add launches.
                    // The second drain after the interrupt releases those as well.
                    ActivityLauncher.this.clearQueue();
                    if (ActivityLauncher.this.thread != null) {
                        // Wakes the thread out of take or the lock wait. Its loop then sees
                        // stopped set, or sees that it is no longer the current thread, and ends.
                        ActivityLauncher.this.thread.interrupt();
                    }

                    ActivityLauncher.this.clearQueue();
                    ActivityLauncher.this.currentActivity = null;
                    // After a stop without restart, stopped stays true, so launch neither starts a
                    // thread nor runs anything until start is called again.
                    ActivityLauncher.this.thread = null;
                    if (restart) {
                        ActivityLauncher.this.start(logger);
                    }

                }
            }
        };
        if (restart) {
            // With restart the stop and the new start complete on the caller's thread before stop
            // returns.
            stop.run();
        } else {
            ThreadUtil.postInNewThread(stop);
        }
    }

    /**
     * Drops the queued launches and releases their requests, so their callers do not wait forever.
     */
    private void clearQueue() {
        ActivityLaunch dropped;
        while ((dropped = this.queue.poll()) != null) {
            // Releasing each request lets its caller in launch return, without a result being
            // stored in the request here.
            dropped.getResult().release();
        }
    }

    /**
     * An ordered batch of tasks that run one after another on one thread, sharing a context,
     * handler, logger and optional caller device.
     */
    public static class ActivityLaunch {
        private RequestRegistry.Request result;
        private List<Task> tasks = new LinkedList();
        private ScopeContext context;
        private EngineListener handler;
        private Logger logger;
        private Priority priority;
        private FirebaseMsgService.CallerDevice caller;

        public ActivityLaunch(Logger log, ScopeContext context, EngineListener handler, FirebaseMsgService.CallerDevice caller, Priority priority) {
            this.context = context;
            this.handler = handler;
            this.logger = log;
            this.priority = priority;
            this.caller = caller;
        }

        public void addTask(ActivityEngine activity, ConfigEngine configEngine) {
            this.tasks.add(new Task(activity, configEngine));
        }

        /**
         * Puts the task ahead of every task already added, so it runs first.
         */
        public void addTaskFirst(ActivityEngine activity, ConfigEngine configEngine) {
            this.tasks.add(0, new Task(activity, configEngine));
        }

        public Logger getLogger() {
            return this.logger;
        }

        /**
         * Private to the launcher, which sets it only when it queues the launch. Launches run
         * inline keep a null request.
         */
        private void setResult(RequestRegistry.Request result) {
            this.result = result;
        }

        public RequestRegistry.Request getResult() {
            return this.result;
        }

        /**
         * Logs the failure and releases the request, if there is one, so a waiting caller is not
         * left holding it.
         */
        public void onError(Throwable e) {
            this.logger.error("ActivityLauncherManager", this.toString(), e);
            if (this.result != null) {
                this.result.release();
            }

        }

        @Override
        public String toString() {
            return "ActivityLaunch{" + this.tasks.toString() + "}";
        }

        /**
         * Tasks run in list order. A task that throws is logged and the next one still runs. The
         * request receives each successful result in turn. Example: task A returns "x" and task B
         * throws, so both the request and the return value hold "x". With no tasks the result is
         * null, but the request is still released.
         */
        Object execute() {
            if (this.caller != null) {
                // The caller device is applied to the global function system before any task runs,
                // so every task in the launch sees it.
                this.context.getGlobalContext().getConfig().getFunctionSystem().setCallerDevice(this.caller);
            }

            Object result = null;

            for (Task task : this.tasks) {
                ActivityEngine activity = task.activity;
                this.logger.debug("ActivityLauncherManager", "Starting to execute the activity: " + activity.toString());

                try {
                    result = activity.execute(this.logger, this.context, task.config, this.handler);
                    if (this.result != null) {
                        this.result.setResult(result);
                    }
                } catch (Throwable t) {
                    this.logger.error("ActivityLauncherManager", activity.toString(), t);
                }

                this.logger.debug("ActivityLauncherManager", activity.toString() + " Terminated");
            }

            if (this.result != null) {
                this.result.release();
            }

            return result;
        }

        public Priority getPriority() {
            return this.priority;
        }

        public void setPriority(Priority priority) {
            this.priority = priority;
        }

        private static class Task {
            private ActivityEngine activity;
            private ConfigEngine config;

            Task(ActivityEngine activity, ConfigEngine config) {
                this.activity = activity;
                this.config = config;
            }

            @Override
            public String toString() {
                return "Task{activityEngine=" + this.activity + ", configEngine=" + this.config + '}';
            }
        }
    }

    /**
     * Only LOW changes routing: a LOW launch is always queued, even when called from a non-main
     * thread.
     */
    public static enum Priority {
        HIGH,
        LOW;
    }
}
