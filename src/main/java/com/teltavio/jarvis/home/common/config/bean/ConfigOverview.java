/*
 * Collects, for one configuration id and name, the variables and synonyms appended through the add
 * methods. Both lists are created empty in the constructor, so the getters never return null and
 * adding works at once. The getters hand out the live lists, so changes made through them show up
 * here.
 */
package com.teltavio.jarvis.home.common.config.bean;

import com.teltavio.jarvis.home.common.config.bean.v1.Synonym;
import com.teltavio.jarvis.home.common.config.bean.v1.Variable;

import java.util.LinkedList;
import java.util.List;

public class ConfigOverview {
    private int configId;
    private String configName;
    private List<Variable> variables;
    private List<Synonym> synonyms;

    public ConfigOverview() {
        this.variables = new LinkedList<>();
        this.synonyms = new LinkedList<>();
    }

    public int getConfigId() {
        return configId;
    }

    public void setConfigId(int configId) {
        this.configId = configId;
    }

    public String getConfigName() {
        return configName;
    }

    public void setConfigName(String configName) {
        this.configName = configName;
    }

    /**
     * Appends at the end, so the list keeps the order of the add calls, and duplicates are kept.
     */
    public void addVariable(Variable variable) {
        this.variables.add(variable);
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void addSynonym(Synonym synonym) {
        this.synonyms.add(synonym);
    }

    public List<Synonym> getSynonyms() {
        return synonyms;
    }
}
