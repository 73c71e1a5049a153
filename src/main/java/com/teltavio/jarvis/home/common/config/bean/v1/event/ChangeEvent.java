/*
 * Event whose payload is a single name from DiscussionEvent, held in an inner Data object. Because
 * that payload is only an enum value, there is nothing to resolve, so boot and updateReferences
 * leave it untouched.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.event;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractEvent;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.TemplateResolver;

public class ChangeEvent extends AbstractEvent {

    private Data eventData;

    public ChangeEvent() {

    }

    public Data getEventData() {
        return eventData;
    }

    public void setEventData(Data eventData) {
        this.eventData = eventData;
    }

    @Override
    public void boot(TemplateResolver resolver) {
        // Nothing to do here
    }

    @Override
    public void updateReferences(NameLookup lookup) {
        // Nothing to do here
    }

    /**
     * Non-static inner class: a Data instance can only be created through an existing ChangeEvent,
     * as event.new Data(), and keeps a reference to it.
     */
    public class Data {
        private DiscussionEvent evtName;

        public DiscussionEvent getEvtName() {
            return evtName;
        }

        public void setEvtName(DiscussionEvent evtName) {
            this.evtName = evtName;
        }
    }

    /**
     * Moments in a discussion that the event can name; evtName holds one of them, or null when
     * unset.
     */
    public enum DiscussionEvent {
        beforeEachMatch,
        afterEachMatch,
        beforeEachMatchInAnotherConf,
        afterEachMatchInAnotherConf,
        whenDiscussionTerminate,
        whenDiscussionStart,
        whenSentenceReceivedButNothingMatch,
        whenNoSentenceReceived,
        whenAllMatchesAreExecuted;
    }
}
