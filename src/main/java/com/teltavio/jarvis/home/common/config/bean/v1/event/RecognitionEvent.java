/*
 * Event whose payload pairs a recognition id with refInfo text, and which forwards both lifecycle
 * calls to that payload. boot runs refInfo through the template resolver. updateReferences asks
 * the name lookup for a value built from the id and the current refInfo, and stores the result
 * back in refInfo.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.event;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractEvent;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.TemplateResolver;

public class RecognitionEvent extends AbstractEvent {

    private Data eventData;

    public Data getEventData() {
        return eventData;
    }

    public void setEventData(Data eventData) {
        this.eventData = eventData;
    }

    @Override
    public void boot(TemplateResolver resolver) {
        // eventData must be set before this call; a null payload throws NullPointerException here
        // and in updateReferences.
        eventData.boot(resolver);
    }

    @Override
    public void updateReferences(NameLookup lookup) {
        eventData.updateReferences(lookup);
    }

    /**
     * Non-static inner class, so each Data belongs to an enclosing RecognitionEvent.
     */
    public class Data {

        private int recognitionId;
        private String refInfo;

        public int getRecognitionId() {
            return recognitionId;
        }

        public void setRecognitionId(int recognitionId) {
            this.recognitionId = recognitionId;
        }

        public String getRefInfo() {
            return refInfo;
        }

        public void setRefInfo(String refInfo) {
            this.refInfo = refInfo;
        }

        public void boot(TemplateResolver resolver) {
            this.refInfo = resolver.resolve(refInfo);
        }

        public void updateReferences(NameLookup lookup) {
            this.refInfo = lookup.getRecognitionName(recognitionId, refInfo);
        }
    }

}
