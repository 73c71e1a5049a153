/*
 * Exclusive action that starts the engine with a named config and scenario, then releases its
 * request once startup returns.
 */
package com.teltavio.jarvis.home.common.service.action;

import com.teltavio.jarvis.home.common.config.android.AndroidTextProducer;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

public class JarvisBootAction extends JarvisAction {
    /**
     * Static, so every instance shares it: each constructor overwrites it, and execute() uses
     * whichever producer the most recent constructor stored, not necessarily the one passed to
     * this instance.
     */
    private static AndroidTextProducer textProducer;
    private String configName;
    private String scenarioName;

    public JarvisBootAction(Logger logger, AndroidTextProducer producer, String configName, String scenarioName) {
        super(logger, true);
        this.configName = configName;
        this.scenarioName = scenarioName;
        textProducer = producer;
    }

    @Override
    public void execute(Logger logger, JarvisControlerService jarvisControlerService) {
        jarvisControlerService.getJarvisEngine().startWithScenario(this.configName, this.scenarioName, textProducer);
        // Releases the request only after startWithScenario() returns.
        complete();
    }

    @Override
    public String toString() {
        return "IntentJarvisBootAction config:" + this.configName + " scenario:" + this.scenarioName;
    }
}
