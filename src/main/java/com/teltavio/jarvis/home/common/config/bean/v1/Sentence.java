/*
 * Configuration bean pairing an id with a name, where boot swaps the name for its resolved form
 * from the TemplateResolver and leaves the id untouched.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

public class Sentence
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
        return "Sentence{" +
                "name='" + name + '\'' +
                '}';
    }

    /**
     * toString prints only the name, so after boot it shows the resolved text.
     */
    public void boot(final TemplateResolver variableTemplate)
    {
        this.name = variableTemplate.resolve(name);
    }
}
