/*
 * Runs the timed delayed events of a discussion group on a background task. startDetection first
 * calls stopDetection to reset the state. It then takes the afterDelay of the first delayed event
 * as the first sleep and posts this task to a new thread. run sleeps, asks the discussion to
 * trigger what is due, and sleeps again until the next event's afterDelay, measured against the
 * time already slept. stopDetection interrupts the stored thread to end the loop. When a
 * sub-discussion ends while the engine still has an active discussion, run restarts detection for
 * that discussion.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.config.bean.v1.event.ChangeEventWithDelay;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.feedback.ThreadUtil;

public class NoSentenceDetectionThread extends ThreadUtil.Task {
    /**
     * The thread running the loop. run sets it; stopDetection clears it, and so does an
     * interrupted run that still owns it.
     */
    private Thread thread;
    private DiscussionGroup activeDiscussion;
    private long delayMillis;
    /**
     * The absolute afterDelay of the awaited event, passed to triggerDelayed, while delayMillis
     * holds only the remaining sleep.
     */
    private long currentDelay;
    /**
     * The sum of all sleeps since the start. For events at 5000 and 8000 ms: sleep 5000, elapsed
     * 5000, then sleep 8000 - 5000 = 3000.
     */
    private long elapsedMillis;
    private EngineListener listener;
    /**
     * Index in getDelayedEvents of the next event to wait for; stopDetection resets it to 0.
     */
    private int currentIndex = 0;
    /**
     * Starts true, so a wake-up triggers nothing until startDetection clears it.
     */
    private boolean isStopped = true;
    private JarvisEngine engine;
    private Logger logger;

    NoSentenceDetectionThread(JarvisEngine engine, Logger logger) {
        super(logger,"NoSentenceDetectionThread");
        isStopped=true;
        this.engine=engine;
        this.logger = logger;
    }

    @Override
    public void run() {
        synchronized (this) {
            // A run of an earlier start, stopped before it stored itself, is still going: it ends.
            if (thread != null) {
                thread.interrupt();
            }
            thread = Thread.currentThread();
            // Clears the current thread's interrupt status, so a leftover interrupt does not end
            // the first sleep at once.
            thread.interrupted();
            thread.setName(""+Thread.currentThread().getId()+" NoSentenceDetectionThread");
        }
        // Works on a local copy because stopDetection sets activeDiscussion to null while this
        // loop may still be running.
        DiscussionGroup discussion = activeDiscussion;
        boolean startOtherThread=false;
        // The loop ends when the discussion stops running, when no events remain (discussion set
        // to null), or on an interrupt.
        while(discussion!=null && discussion.isRunning() ){
            try {
                logger.debug("NoSentenceDetectionThread", ""+Thread.currentThread().getId()+" Thread.sleep( " + delayMillis+ " );]");
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                logger.debug("NoSentenceDetectionThread", ""+Thread.currentThread().getId()+" InterruptedException Thread.sleep( " + delayMillis+ " );]");
                synchronized (this) {
                    // An interrupt comes from stopDetection and ends the loop. The thread
                    // reference is cleared under the same lock that run() uses, unless a restarted
                    // detection has already stored its own.
                    if (thread == Thread.currentThread()) {
                        thread = null; // forces to stop to exit;
                    }
                    break;
                }
            }
            logger.debug("NoSentenceDetectionThread", ""+Thread.currentThread().getId()+" Ends Thread.sleep( " + delayMillis + " ); + isStopped:"+isStopped+" activeDiscussion.isStarted()="+discussion.isRunning());
            // Counts the full delay as elapsed, since the sleep returned normally.
            elapsedMillis+=delayMillis;
            synchronized (this) {
                // Nothing is triggered once a stop was requested or the discussion ended during
                // the sleep.
                if (!isStopped && discussion.isRunning()) {
                    logger.debug("NoSentenceDetectionThread", ""+Thread.currentThread().getId()+" [After " + currentDelay + " millisec...]");
                    // Advances the index by the count that triggerDelayed returns.
                    currentIndex += discussion.triggerDelayed(logger, listener, currentDelay);
                    if (discussion.getDelayedEvents().size() > currentIndex) {
                        ChangeEventWithDelay eventWithDelay = discussion.getDelayedEvents().get(currentIndex);
                        // The next sleep is the remaining gap, not the event's absolute delay.
                        delayMillis = (eventWithDelay.getEventData().getAfterDelay() - elapsedMillis);
                        currentDelay = eventWithDelay.getEventData().getAfterDelay();
                    } else {
                        // The discussion ended, but the engine still has an active one, so
                        // detection is handed to it after the loop.
                        if(!discussion.isRunning() && engine.getActiveDiscussion()!=null){
                            startOtherThread=true;
                        }
                        discussion=null;
                    }
                }
            }
        }
        if(startOtherThread){
            logger.debug("NoSentenceDetectionThread",""+Thread.currentThread().getId()+" launchThreadForTheParentDiscussion "+engine.getActiveDiscussion());
            logger.debug("NoSentenceDetectionThread",""+Thread.currentThread().getId()+" NoSentenceDetection - SubDiscussion detected thread restarted for the parent discussion");
            // startDetection resets index and elapsed time through stopDetection, so the parent
            // discussion starts from its first event.
            startDetection(listener, engine.getActiveDiscussion());
        } else {
            logger.debug("NoSentenceDetectionThread",""+Thread.currentThread().getId()+" NoSentenceDetection thread stopped");
        }
    }

    public void startDetection(EngineListener listener, DiscussionGroup discussion) {
        // Ends any running loop and zeroes currentIndex and elapsedMillis before the new
        // discussion is set.
        stopDetection();
        activeDiscussion = discussion;
        logger.debug("NoSentenceDetectionThread","[START] "+ activeDiscussion.getDelayedEvents().size()+" < "+currentIndex);
        this.listener=listener;
        // currentIndex is 0 here, so this returns only when the discussion has no delayed events,
        // leaving isStopped true.
        if(activeDiscussion.getDelayedEvents().size() <= currentIndex) {
            logger.debug("NoSentenceDetectionThread","NoSentenceDetection thread stopped");
            return;
        }
        // elapsedMillis is 0, so the first sleep equals the event's absolute afterDelay.
        delayMillis = discussion.getDelayedEvents().get(currentIndex).getEventData().getAfterDelay();
        currentDelay=delayMillis;
        synchronized (this) {
            isStopped = false;
            ThreadUtil.postInNewThread(this);
        }
        logger.debug("NoSentenceDetectionThread","NoSentenceDetection thread started");
    }

    public void stopDetection(){
        logger.debug("NoSentenceDetectionThread","[STOP]");
        isStopped=true;
        try {
            // With no running loop, thread is null; the catch absorbs the resulting exception.
            thread.interrupt();
        } catch (Throwable e){
            // nothing
        }
        thread=null;
        currentIndex=0;
        elapsedMillis=0;
        activeDiscussion=null;

    }

}
