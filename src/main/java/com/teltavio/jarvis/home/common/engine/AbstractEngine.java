/*
 * Holds the enabled, blocked and stopped flags that engine subclasses share. process calls
 * onProcess only while enabled is set and stopped is not. blocked never gates process: subclasses
 * read it through isBlocked, while block sets it and unblock or release clear it.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.feedback.Logger;

/**
 * process() calls onProcess only while the engine is enabled and not stopped. Engines start
 * enabled and unblocked.
 */
public abstract class AbstractEngine implements EngineListener {
    private boolean enabled = true;
    private boolean blocked = false;
    private boolean stopped = false;

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public void process(Logger log) {
        if (this.enabled && !this.stopped) {
            onProcess(log);
        }
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    protected void onProcess(Logger log) {
    }

    protected boolean isBlocked() {
        return this.blocked;
    }

    public void release(Logger log) {
        this.blocked = false;
    }

    public void unblock() {
        this.blocked = false;
    }

    public void block() {
        this.blocked = true;
    }

    @Override
    public void stop() {
        // stopped is private and only set here, so a stopped engine never reaches onProcess again,
        // even if it is enabled afterwards.
        this.stopped = true;
    }
}
