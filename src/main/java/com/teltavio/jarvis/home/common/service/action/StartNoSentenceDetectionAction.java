/*
 * Non-exclusive action that passes the stored sentence count to the engine's onTimeout() and then
 * releases its request.
 */
package com.teltavio.jarvis.home.common.service.action;

import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

public class StartNoSentenceDetectionAction extends JarvisAction {
    private int sentenceCount;

    public StartNoSentenceDetectionAction(Logger logger, int sentenceCount) {
        super(logger, false);
        this.sentenceCount = sentenceCount;
    }

    @Override
    public void execute(Logger logger, JarvisControlerService jarvisControlerService) {
        jarvisControlerService.getJarvisEngine().onTimeout(this.sentenceCount);
        // Runs after onTimeout() returns, so the request is released only once the engine has
        // handled the timeout.
        complete();
    }

    @Override
    public String toString() {
        return "startNoSentenceDetectionThread";
    }
}
