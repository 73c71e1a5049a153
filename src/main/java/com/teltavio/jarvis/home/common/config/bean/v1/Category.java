/*
 * A named group of States with a scope, a default state name, a comment and a permanent flag,
 * loaded as part of ConfigData. boot resolves the category's text fields through the template
 * resolver and then boots each state in list order.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

import java.util.List;

public class Category {
    private int id;
    private String name;
    private List<State> states;
    private Scope scope;
    /**
     * Held as a plain string rather than a State reference; nothing here checks that it names one
     * of the entries in states.
     */
    private String defaultState;
    private String comment;
    private boolean permanent;

    public Category() {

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

    public List<State> getStates() {
        return states;
    }

    public void setStates(List<State> states) {
        this.states = states;
    }

    public Scope getScope() {
        return scope;
    }

    public void setScope(Scope scope) {
        this.scope = scope;
    }

    public String getDefaultState() {
        return defaultState;
    }

    public void setDefaultState(String defaultState) {
        this.defaultState = defaultState;
    }

    public String getComment() {
        return comment;
    }

    public void setComment(String comment) {
        this.comment = comment;
    }

    @Override
    public String toString() {
        // Shows only the name, scope and states; the id, default state, comment and permanent flag
        // are left out.
        return "Category{" +
                "name='" + name + '\'' +
                ", scope=" + scope +
                ", states=" + states +
                '}';
    }

    public boolean isPermanent() {
        return permanent;
    }

    public void setPermanent(boolean permanent) {
        this.permanent = permanent;
    }

    /**
     * Resolves the name, defaultState and comment in that order, then boots each state. states
     * must be non-null, because the loop iterates it directly; an empty list just boots no states.
     */
    public void boot(TemplateResolver templateResolver) {
        this.name = templateResolver.resolve(this.name);
        this.defaultState = templateResolver.resolve(this.defaultState);
        this.comment = templateResolver.resolve(this.comment);

        for (State state : this.getStates()) {
            state.boot(templateResolver);
        }
    }
}
