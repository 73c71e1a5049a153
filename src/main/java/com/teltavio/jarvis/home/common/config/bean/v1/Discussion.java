/*
 * Holds one discussion's configuration through plain getters and setters. boot walks the
 * discussion and rewrites its templated text with a TemplateResolver.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

import java.util.List;

/**
 * A trigger and the events of one discussion. The trigger may be null; the events list may not.
 */
public class Discussion {
    private int id;
    private String name;
    private Trigger trigger;
    private List<AbstractEvent> events;

    public Discussion() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Trigger getTrigger() {
        return trigger;
    }

    public void setTrigger(Trigger trigger) {
        this.trigger = trigger;
    }

    public List<AbstractEvent> getEvents() {
        return events;
    }

    public void setEvents(List<AbstractEvent> events) {
        this.events = events;
    }

    /**
     * Resolves the name, then the trigger if there is one, then each event in list order. The
     * values are replaced in place, so calling boot again resolves the already-resolved text once
     * more. A null events list throws NullPointerException.
     */
    public void boot(TemplateResolver templateResolver) {
        this.name = templateResolver.resolve(this.name);
        if (trigger != null) {
            trigger.boot(templateResolver);
        }

        for (AbstractEvent event : this.getEvents()) {
            event.boot(templateResolver);
        }
    }
}
