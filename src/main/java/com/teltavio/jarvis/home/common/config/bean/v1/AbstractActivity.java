/*
 * Base type for what an event activates. Jackson picks the subclass from the activityType
 * property: "scenario" maps to ActivityScenario and "speech" to ActivitySpeech. The class itself
 * holds only an activity id and a free-form refInfo string.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.bean.v1.activity.ActivityScenario;
import com.teltavio.jarvis.home.common.config.bean.v1.activity.ActivitySpeech;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "activityType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = ActivityScenario.class, name = "scenario"),
        @JsonSubTypes.Type(value = ActivitySpeech.class, name = "speech"),
})
public abstract class AbstractActivity {
    private int activityId;
    private String refInfo;

    public AbstractActivity() {

    }

    public String getRefInfo() {
        return refInfo;
    }

    public void setRefInfo(String refInfo) {
        this.refInfo = refInfo;
    }

    public int getActivityId() {
        return activityId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    // Returns only a fragment, with no class name or braces. For example, id 3 and refInfo x give
    // " activityId=3, refInfo='x'", including the leading space.
    @Override
    public String toString() {
        return " activityId=" + activityId + ", refInfo='" + refInfo + '\'';
    }
}
