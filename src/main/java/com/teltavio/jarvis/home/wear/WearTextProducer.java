/*
 * Sends the text Jarvis speaks to a wear device. The producer is built around an existing
 * WearSender. Its start and stop calls go to the sender's onStart and onStop. Each spoken text
 * passes through appendTrialMessage and is then sent through that sender. Event handling stays
 * with the parent AndroidTextProducer.
 */
package com.teltavio.jarvis.home.wear;

import com.teltavio.jarvis.home.common.config.android.AndroidTextProducer;
import com.teltavio.jarvis.home.common.engine.EngineState;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;
import com.teltavio.jarvis.home.common.wearable.WearSender;

/**
 * Gửi văn bản từ Jarvis tới thiết bị Wear
 */
public class WearTextProducer extends AndroidTextProducer {

    private WearSender wearConnection;

    private boolean initialized = false;

    public WearTextProducer(JarvisControlerService mainService, WearSender wearConnection) {
        super(mainService, null, null);
        this.wearConnection = wearConnection;

        initialize();

    }

    @Override
    protected String getName() {
        return "WearTextProducer";
    }

    /**
     * Success is always reported, whatever the sender does.
     */
    @Override
    public boolean start(Logger logger) {
        wearConnection.onStart();
        return true;
    }

    @Override
    public boolean stop(Logger logger, EngineState state) {
        wearConnection.onStop();
        return true;
    }

    @Override
    public void handleEvent(Logger logger, int id) {

        super.handleEvent(logger, id);
    }

    @Override
    public void speak(Logger logger, String text, Integer id) {
        // The wear receives the text as returned by appendTrialMessage, which may differ from the
        // text given.
        String realText = appendTrialMessage(text);
        wearConnection.speak(realText);
    }
}
