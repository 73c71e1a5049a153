/*
 * Top-level configuration document: header fields (jarvisVersion, build, version, name, comment)
 * plus the ConfigData that holds all content. boot resolves the header text and then the whole
 * data tree through a TemplateResolver. beforeSave indexes scenarios, recognitions, speeches and
 * discussions by id into a NameLookup, then passes it to every scenario action, discussion trigger
 * and discussion event so each can update its references.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.fasterxml.jackson.annotation.JsonPropertyOrder;

import java.util.HashMap;
import java.util.Map;

/**
 * Fixes the key order in the JSON Jackson writes, so the header fields come before the large data
 * object.
 */
@JsonPropertyOrder({"jarvisVersion", "name", "version", "build", "comment", "data"})
public class Config {
    private int jarvisVersion;
    private int build;
    private String version;
    private String name;
    private String comment;
    private ConfigData data;

    public Config() {

    }

    public ConfigData getData() {
        return data;
    }

    public void setData(ConfigData data) {
        this.data = data;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getJarvisVersion() {
        return jarvisVersion;
    }

    public void setJarvisVersion(int jarvisVersion) {
        this.jarvisVersion = jarvisVersion;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        return "Config{" +
                "name='" + name + '\'' +
                '}';
    }

    public int getBuild() {
        return build;
    }

    public void setBuild(int build) {
        this.build = build;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    // The comment and name are resolved before the data; data must be non-null, or the call on
    // getData fails.
    public void boot(TemplateResolver templateResolver) {
        this.comment = templateResolver.resolve(this.comment);
        this.name = templateResolver.resolve(this.name);
        this.getData().boot(templateResolver);
    }

    public void beforeSave() {
        // One map per referenced kind, keyed by id. If two items share an id, put keeps the later
        // one; for example, with two scenarios both id 5, the lookup holds the second.
        Map<Integer, Scenario> scenarios = new HashMap<>();
        Map<Integer, Recognition> recognitions = new HashMap<>();
        Map<Integer, Speech> speeches = new HashMap<>();
        Map<Integer, Discussion> discussions = new HashMap<>();

        for (Scenario scenario : this.getData().getScenarios()) {
            scenarios.put(scenario.getId(), scenario);
        }

        for (Recognition recognition : this.getData().getRecognitions()) {
            recognitions.put(recognition.getId(), recognition);
        }

        for (Speech speech : this.getData().getSpeeches()) {
            speeches.put(speech.getId(), speech);
        }

        for (Discussion discussion : this.getData().getDiscussions()) {
            discussions.put(discussion.getId(), discussion);
        }

        // The lookup is fully built before any updateReferences call, so an action can refer to an
        // item that appears later in its list.
        NameLookup nameLookup = new NameLookup(scenarios, recognitions, speeches, discussions);

        // Only scenario actions, discussion triggers and discussion events are visited;
        // recognitions and speeches are indexed for lookup but not updated themselves. The
        // contexts, actions and events lists must be non-null.
        for (Scenario scenario : this.getData().getScenarios()) {
            for (ScenarioContext scenarioContext : scenario.getContexts()) {
                for (AbstractAction action : scenarioContext.getActions()) {
                    action.updateReferences(nameLookup);
                }
            }
        }
        for (Discussion discussion : this.getData().getDiscussions()) {
            Trigger trigger = discussion.getTrigger();
            // A discussion may have no trigger; that case is skipped, but its events are still
            // updated.
            if (trigger != null) {
                trigger.updateReferences(nameLookup);
            }

            for (AbstractEvent event : discussion.getEvents()) {
                event.updateReferences(nameLookup);
            }
        }
    }
}
