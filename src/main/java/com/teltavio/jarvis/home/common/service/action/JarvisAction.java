/*
 * Base for queued service commands: run() hands the logger stored at construction to the
 * subclass's execute(), and the subclass calls complete() when its work is done. complete() looks
 * up the request registered under handleId and releases it. The exclusive flag is fixed at
 * construction and is only read back through isExclusive().
 */
package com.teltavio.jarvis.home.common.service.action;

import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.feedback.RequestRegistry;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

import java.io.Serializable;

public abstract class JarvisAction implements Serializable {

    private Logger logger;
    private boolean exclusive;
    // Id of the registered request that is completed once this action has run.
    private int handleId;

    public JarvisAction(Logger logger, boolean exclusive) {
        this.logger = logger;
        this.exclusive = exclusive;
    }

    public void run(JarvisControlerService jarvisControlerService) {
        execute(logger, jarvisControlerService);
    }

    public boolean isExclusive() {
        return this.exclusive;
    }

    public abstract void execute(Logger logger, JarvisControlerService jarvisControlerService);

    public void setHandleId(int handleId) {
        this.handleId = handleId;
    }

    /**
     * If the registry returns null for handleId, nothing is released; handleId stays 0 until
     * setHandleId is called.
     */
    protected void complete() {
        RequestRegistry.Request request = getRequest();
        if (request != null) {
            request.release();
        }
    }

    protected RequestRegistry.Request getRequest() {
        return RequestRegistry.getInstance().getRequest(this.handleId);
    }
}
