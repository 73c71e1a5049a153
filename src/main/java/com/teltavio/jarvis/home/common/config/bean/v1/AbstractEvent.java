/*
 * Base type for discussion events. Jackson picks the subclass from the eventType property among
 * "recognition", "changeEvent" and "changeEventWithDelay". Each event has an id, an enabled flag
 * and the activity it triggers. Subclasses must implement boot for template resolution and
 * updateReferences, which Config.beforeSave calls for every event of every discussion.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.bean.v1.event.ChangeEvent;
import com.teltavio.jarvis.home.common.config.bean.v1.event.ChangeEventWithDelay;
import com.teltavio.jarvis.home.common.config.bean.v1.event.RecognitionEvent;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "eventType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = RecognitionEvent.class, name = "recognition"),
        @JsonSubTypes.Type(value = ChangeEvent.class, name = "changeEvent"),
        @JsonSubTypes.Type(value = ChangeEventWithDelay.class, name = "changeEventWithDelay"),
})
public abstract class AbstractEvent {
    private int id;
    private boolean enabled;
    // Itself polymorphic, so the nested JSON object needs its own activityType property to select
    // ActivityScenario or ActivitySpeech.
    private AbstractActivity activityData;

    public AbstractEvent() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public AbstractActivity getActivityData() {
        return activityData;
    }

    public void setActivityData(AbstractActivity activityData) {
        this.activityData = activityData;
    }

    public abstract void boot(TemplateResolver templateResolver);

    public abstract void updateReferences(NameLookup nameLookup);
}
