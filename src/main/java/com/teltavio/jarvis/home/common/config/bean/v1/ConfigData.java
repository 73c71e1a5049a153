/*
 * All content of one configuration: lists of categories, discussions, recognitions, scenarios,
 * speeches, synonyms and variables, plus a set of cleaning strings. boot walks them in a fixed
 * order (variables, categories, cleaning, synonyms, recognitions, speeches, scenarios,
 * discussions) and resolves templates in each. Every list and the set must be non-null when boot
 * runs, since each is iterated directly, and an empty one is simply skipped.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ConfigData {
    private List<Category> categories;
    private Set<String> cleaning;
    private List<Discussion> discussions;
    private List<Recognition> recognitions;
    private List<Scenario> scenarios;
    private List<Speech> speeches;
    private List<Synonym> synonyms;
    private List<Variable> variables;

    public ConfigData() {

    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public Set<String> getCleaning() {
        return cleaning;
    }

    public void setCleaning(Set<String> cleaning) {
        this.cleaning = cleaning;
    }

    public List<Discussion> getDiscussions() {
        return discussions;
    }

    public void setDiscussions(List<Discussion> discussions) {
        this.discussions = discussions;
    }

    public List<Recognition> getRecognitions() {
        return recognitions;
    }

    public void setRecognitions(List<Recognition> recognitions) {
        this.recognitions = recognitions;
    }

    public List<Scenario> getScenarios() {
        return scenarios;
    }

    public void setScenarios(List<Scenario> scenarios) {
        this.scenarios = scenarios;
    }

    public List<Speech> getSpeeches() {
        return speeches;
    }

    public void setSpeeches(List<Speech> speeches) {
        this.speeches = speeches;
    }

    public List<Synonym> getSynonyms() {
        return synonyms;
    }

    public void setSynonyms(List<Synonym> synonyms) {
        this.synonyms = synonyms;
    }

    public List<Variable> getVariables() {
        return variables;
    }

    public void setVariables(List<Variable> variables) {
        this.variables = variables;
    }

    public void boot(TemplateResolver templateResolver) {
        for (Variable variable : this.getVariables()) {

            // A variable whose name TemplateResolver.isPlaceholder accepts is not booted, so its
            // fields stay as loaded; every other variable is booted.
            if(!TemplateResolver.isPlaceholder(variable.getName())) {
                variable.boot(templateResolver);
            }
        }

        for (Category category : this.getCategories()) {
            category.boot(templateResolver);
        }

        // Resolved strings go into a new set that then replaces the old one, rather than the old
        // set being changed while it is iterated. If two entries resolve to the same text, they
        // become a single entry, and HashSet keeps no particular order.
        Set<String> cleaning = new HashSet<>();
        for (String string : this.getCleaning()) {
            cleaning.add(templateResolver.resolve(string));
        }
        this.setCleaning(cleaning);

        for (Synonym synonym : this.getSynonyms()) {
            synonym.boot(templateResolver);
        }


        for (Recognition recognition : this.getRecognitions()) {
            recognition.boot(templateResolver);
        }

        for (Speech speech : this.getSpeeches()) {
            speech.boot(templateResolver);
        }

        // Scenarios and discussions are booted last, after every item kind listed above has been
        // resolved.
        for (Scenario scenario : this.getScenarios()) {
            scenario.boot(templateResolver);
        }

        for (Discussion discussion : this.getDiscussions()) {
            discussion.boot(templateResolver);
        }
    }


}
