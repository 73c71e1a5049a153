/*
 * Non-exclusive action that shows the text as a toast and has the text-to-speech manager save it
 * to a file. It puts the returned path on its registered request as the result.
 */
package com.teltavio.jarvis.home.common.service.action;

import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.feedback.RequestRegistry;
import com.teltavio.jarvis.home.common.feedback.ToastHelper;
import com.teltavio.jarvis.home.common.service.JarvisControlerService;

public class TextToFileAction extends JarvisAction {
    private String text;

    public TextToFileAction(Logger logger, String text) {
        super(logger, false);
        this.text = text;
    }

    @Override
    public void execute(Logger logger, JarvisControlerService jarvisControlerService) {
        ToastHelper.showToast(jarvisControlerService, this.text);
        String path = jarvisControlerService.getTtsManager().saveToFile(this.text);
        RequestRegistry.Request request = getRequest();
        // The result is set before complete() releases the request, so the path is already on the
        // request at release time.
        request.setResult(path);
        complete();
    }

    @Override
    public String toString() {
        return "IntentTTStoFileAction{text='" + this.text + "'}";
    }
}
