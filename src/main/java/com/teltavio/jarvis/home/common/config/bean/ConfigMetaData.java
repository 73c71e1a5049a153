/*
 * Plain bean for one configuration's descriptive data: id, name, comment, version, build number,
 * sequence and four flags. Its accessors store and return values unchanged with no checks. boot is
 * the one method with logic: it passes the two text fields through a template resolver.
 */
package com.teltavio.jarvis.home.common.config.bean;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

public class ConfigMetaData {
    private int id;
    private String name;
    private String comment;
    private String version;
    private int buildNumber;
    /**
     * No behaviour in this class depends on active, sequence, custom, readonly or demo; they are
     * only stored and returned.
     */
    private boolean active;
    private int sequence;
    private boolean custom;
    private boolean readonly;
    private boolean demo;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getSequence() {
        return sequence;
    }

    public void setSequence(int sequence) {
        this.sequence = sequence;
    }

    public boolean isCustom() {
        return custom;
    }

    public void setCustom(boolean custom) {
        this.custom = custom;
    }

    public boolean isDemo() {
        return demo;
    }

    public void setDemo(boolean demo) {
        this.demo = demo;
    }

    public boolean isReadonly() {
        return readonly;
    }

    public void setReadonly(boolean readonly) {
        this.readonly = readonly;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public int getBuildNumber() {
        return buildNumber;
    }

    public void setBuildNumber(int buildNumber) {
        this.buildNumber = buildNumber;
    }

    /**
     * Replaces the comment and then the name with whatever the resolver returns for their current
     * text, and leaves all other fields untouched. A second call passes the already-resolved text
     * through the resolver again.
     */
    public void boot(TemplateResolver templateResolver) {
        this.setComment(templateResolver.resolve(this.getComment()));
        this.setName(templateResolver.resolve(this.getName()));
    }
}
