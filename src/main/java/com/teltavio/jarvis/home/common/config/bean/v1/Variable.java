/*
 * Configuration bean for a named variable with an expression value, a default expression, a Scope,
 * a description, and required and permanent flags. Its boot passes the name, both expressions and
 * the description through the TemplateResolver and stores each result back, leaving id, scope and
 * both flags as loaded.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

public class Variable
{
    private int id;
    private String name;
    /**
     * Expression text held as a String, which this class stores and prints but never evaluates.
     */
    private String expressionValue;
    private String defaultExpressionValue;
    /**
     * Either LOCAL or GLOBAL, and included in toString together with the name and expression
     * value.
     */
    private Scope scope;
    private String description;
    private boolean required;
    private boolean permanent;

    public String getName()
    {
        return name;
    }

    public void setName(final String name)
    {
        this.name = name;
    }

    public String getExpressionValue()
    {
        return expressionValue;
    }

    public void setExpressionValue(final String expressionValue)
    {
        this.expressionValue = expressionValue;
    }

    public Scope getScope()
    {
        return scope;
    }

    public void setScope(final Scope scope)
    {
        this.scope = scope;
    }

    public String getDescription()
    {
        return description;
    }

    public void setDescription(final String description)
    {
        this.description = description;
    }

    public int getId()
    {
        return id;
    }

    public void setId(final int id)
    {
        this.id = id;
    }

    public boolean isRequired()
    {
        return required;
    }

    public void setRequired(final boolean required)
    {
        this.required = required;
    }

    /**
     * Prints only the name, scope and expressionValue, leaving out defaultExpressionValue, the
     * description and both flags.
     */
    @Override
    public String toString()
    {
        return "Variable{" +
                "name='" + name + '\'' +
                ", scope=" + scope +
                ", expressionValue='" + expressionValue + '\'' +
                '}';
    }

    public String getDefaultExpressionValue()
    {
        return defaultExpressionValue;
    }

    public void setDefaultExpressionValue(final String defaultExpressionValue)
    {
        this.defaultExpressionValue = defaultExpressionValue;
    }

    public boolean isPermanent()
    {
        return this.permanent;
    }

    public void setPermanent(final boolean permanent)
    {
        this.permanent = permanent;
    }

    /**
     * The name goes through the resolver both before and after the other fields, so a name whose
     * first resolution still contains template text is resolved a second time.
     */
    public void boot(final TemplateResolver variableTemplate)
    {
        this.name = variableTemplate.resolve(name);
        this.defaultExpressionValue = variableTemplate.resolve(defaultExpressionValue);
        this.expressionValue = variableTemplate.resolve(expressionValue);
        this.description = variableTemplate.resolve(description);
        this.name = variableTemplate.resolve(name);
    }
}
