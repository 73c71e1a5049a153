/*
 * First-in first-out queue of discussion groups: enqueue appends at the tail and peek reads the
 * head without removing it. Removal is explicit through remove or clear, and insertBefore lets a
 * group jump ahead of one already queued.
 */
package com.teltavio.jarvis.home.common.engine.util;

import com.teltavio.jarvis.home.common.engine.DiscussionEngine;
import com.teltavio.jarvis.home.common.engine.DiscussionGroup;

import java.util.LinkedList;

public class IntentQueue {

    private LinkedList<DiscussionGroup> intents = new LinkedList<>();

    public IntentQueue() {
        // Empty
    }

    public void enqueue(DiscussionGroup discussionGroup) {
        intents.addLast(discussionGroup);
    }

    /**
     * Returns null on an empty queue instead of throwing as getFirst would.
     */
    public DiscussionGroup peek() {
        return (intents.size()>0) ? intents.getFirst() : null;
    }

    public boolean isEmpty() {
        return intents.isEmpty();
    }

    public void clear() {
        intents.clear();
    }

    public int size() {
        return intents.size();
    }

    /**
     * Matches by identity against every activity of every queued group.
     */
    public boolean containsSlot(DiscussionEngine discussionEngine) {
        for(DiscussionGroup intent : intents) {
            for(DiscussionEngine search : intent.getActivities()) {
                if (discussionEngine == search) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean contains(DiscussionGroup group) {
        return intents.contains(group);
    }

    public void remove(DiscussionGroup group) { intents.remove(group);}

    /**
     * With [A, B], insertBefore(B, C) gives [A, C, B]; if the reference group is not queued, C
     * goes to the front: [C, A, B].
     */
    public void insertBefore(DiscussionGroup beforeGroup, DiscussionGroup insertGroup) {
        int idx = intents.indexOf(beforeGroup);
        if (idx == -1) {
            // Unknown, place to top
            idx = 0;
        }
        intents.add(idx, insertGroup);
    }
}
