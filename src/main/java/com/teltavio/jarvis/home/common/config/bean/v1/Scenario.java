/*
 * Configuration bean for a scenario, holding an id, a name and contexts that each pair a condition
 * with actions. Its boot resolves the name through a TemplateResolver and then boots each context,
 * which boots that context's actions, so one call resolves the whole tree in place.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

import java.util.List;

public class Scenario
{

    private int id;
    private String name;
    private List<ScenarioContext> contexts;
    private List<String> withVariables;

    public List<ScenarioContext> getContexts()
    {
        return contexts;
    }

    public void setContexts(final List<ScenarioContext> contexts)
    {
        this.contexts = contexts;
    }

    public void setWithVariables(final List<String> withVariables)
    {
        this.withVariables = withVariables;
    }

    public int getId()
    {
        return id;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    @Override
    public String toString()
    {
        return "Scenario{" +
                "name='" + name + '\'' +
                '}';
    }

    public void boot(final TemplateResolver variableTemplate)
    {
        this.name = variableTemplate.resolve(name);

        // Contexts must be non-null here, since a for-each over a null list throws
        // NullPointerException.
        for (final ScenarioContext context: this.contexts)
        {
            context.boot(variableTemplate);
        }
    }
}
