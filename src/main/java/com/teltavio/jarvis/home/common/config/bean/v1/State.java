/*
 * Configuration bean naming a state by id and name, where boot replaces the name with the output
 * of the TemplateResolver.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

public class State
{

    private int id;
    private String name;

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
        return "State{" +
                "name='" + name + '\'' +
                '}';
    }

    /**
     * Resolution happens in place and is not undone, and toString shows whatever name is current.
     */
    public void boot(final TemplateResolver variableTemplate)
    {
        this.name = variableTemplate.resolve(name);
    }
}
