/*
 * Configuration bean for one variant of a speech, holding a condition, a SortType, and the
 * sentences kept as one string rather than a list. Its boot resolves both the condition and the
 * sentences text through the TemplateResolver, and it leaves the id and sort unchanged.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

public class SpeechContext
{
    private int id;
    private String condition;
    private SortType sort;
    /**
     * This is a single String, not a list, and boot resolves it as one block.
     */
    private String sentences;

    public String getCondition()
    {
        return condition;
    }

    public void setCondition(final String condition)
    {
        this.condition = condition;
    }

    public int getId()
    {
        return id;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public SortType getSort()
    {
        return sort;
    }

    public void setSort(final SortType sort)
    {
        this.sort = sort;
    }

    public String getSentences()
    {
        return sentences;
    }

    public void setSentences(final String sentences)
    {
        this.sentences = sentences;
    }

    @Override
    public String toString()
    {
        return "SpeechContext{" +
                "condition='" + condition + '\'' +
                ", sort=" + sort +
                '}';
    }

    public void boot(final TemplateResolver variableTemplate)
    {
        this.condition = variableTemplate.resolve(condition);
        this.sentences = variableTemplate.resolve(sentences);
    }

    /**
     * Either SEQUENTIAL or RANDOMLY, kept as loaded, since this class only stores and prints it.
     */
    public enum SortType
    {
        SEQUENTIAL,
        RANDOMLY
    }
}
