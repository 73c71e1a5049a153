/*
 * Configuration bean for a speech entry with a name, a Type of JARVIS_REPLY or JARVIS_QUESTION,
 * and a list of SpeechContext entries. Its boot resolves the name through the TemplateResolver and
 * then boots each context, which resolves that context's condition and sentences.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

import java.util.List;

public class Speech
{
    private int id;
    private String name;
    private Type type;
    private List<SpeechContext> contexts;

    public List<SpeechContext> getContexts()
    {
        return contexts;
    }

    public void setContexts(final List<SpeechContext> contexts)
    {
        this.contexts = contexts;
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

    public Type getType()
    {
        return type;
    }

    public void setType(final Type type)
    {
        this.type = type;
    }

    @Override
    public String toString()
    {
        return "Speech{" +
                "name='" + name + '\'' +
                ", type=" + type +
                '}';
    }

    public void boot(final TemplateResolver variableTemplate)
    {
        this.name = variableTemplate.resolve(name);

        // Contexts must be non-null, since iterating a null list throws NullPointerException, and
        // the type is left as loaded.
        for (final SpeechContext context: contexts)
        {
            context.boot(variableTemplate);
        }
    }

    /**
     * The two kinds a Speech can be, printed by toString next to the name.
     */
    public enum Type
    {
        JARVIS_REPLY,
        JARVIS_QUESTION
    }

}
