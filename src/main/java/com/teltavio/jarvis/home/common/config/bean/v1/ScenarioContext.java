/*
 * Configuration bean for one branch of a scenario, made of a condition string and the actions that
 * belong to it. Its boot resolves the condition through the shared TemplateResolver and passes
 * that same resolver on to every action.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

import java.util.List;

public class ScenarioContext
{
    private int id;
    private String condition;
    private List<AbstractAction> actions;

    public int getId()
    {
        return id;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public List<AbstractAction> getActions()
    {
        return actions;
    }

    public void setActions(final List<AbstractAction> actions)
    {
        this.actions = actions;
    }

    public String getCondition()
    {
        return condition;
    }

    public void setCondition(final String condition)
    {
        this.condition = condition;
    }

    @Override
    public String toString()
    {
        return "ScenarioContext{" +
                "condition='" + condition + '\'' +
                '}';
    }

    public void boot(final TemplateResolver variableTemplate)
    {
        this.condition = variableTemplate.resolve(condition);

        // The condition is replaced before any action is booted, and actions must be non-null or
        // this loop throws NullPointerException.
        for(final AbstractAction action: this.actions)
        {
            action.boot(variableTemplate);
        }
    }
}
