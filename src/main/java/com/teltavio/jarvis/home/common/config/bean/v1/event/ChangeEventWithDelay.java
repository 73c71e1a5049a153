/*
 * Change event whose payload also carries an afterDelay count, stored in the parent's single
 * eventData field and read back by casting.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.event;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

public class ChangeEventWithDelay extends ChangeEvent {

    @Override
    public DataWithDelay getEventData() {
        return (DataWithDelay) super.getEventData();
    }

    /**
     * An overload, not an override, so the parent's setEventData(Data) stays callable beside it.
     */
    public void setEventData(DataWithDelay eventData) {
        super.setEventData(eventData);
    }

    @Override
    public void boot(TemplateResolver resolver) {
        // Nothing to do here
    }

    public class DataWithDelay extends Data {

        private int afterDelay;

        public DataWithDelay() {

        }

        public int getAfterDelay() {
            return afterDelay;
        }

        public void setAfterDelay(int afterDelay) {
            this.afterDelay = afterDelay;
        }
    }

}
