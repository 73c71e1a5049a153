/*
 * Configuration bean for a synonym entry with a name, a words string, fallback defaultWords, a
 * required flag and a description. Its boot sends each of the four String fields through the
 * TemplateResolver and stores the results back, while id and required stay as loaded.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

public class Synonym
{

    private int id;
    private String name;
    private String words;
    private String defaultWords;
    /**
     * This is a plain flag that this class only stores and returns.
     */
    private boolean required;
    private String description;

    public int getId()
    {
        return id;
    }

    public void setId(int id)
    {
        this.id = id;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    public String getWords()
    {
        return words;
    }

    public void setWords(String words)
    {
        this.words = words;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setRequired(boolean required)
    {
        this.required = required;
    }

    public String getDefaultWords()
    {
        return defaultWords;
    }

    public void setDefaultWords(String defaultWords)
    {
        this.defaultWords = defaultWords;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    public void beforeSave()
    {

    }

    /**
     * Each field is resolved on its own, so here defaultWords never takes its value from words.
     */
    public void boot(TemplateResolver variableTemplate)
    {
        this.name = variableTemplate.resolve(name);
        this.words = variableTemplate.resolve(words);
        this.defaultWords = variableTemplate.resolve(defaultWords);
        this.description = variableTemplate.resolve(description);

    }
}
