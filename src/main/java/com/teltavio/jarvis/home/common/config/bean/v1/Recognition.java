/*
 * Holds one recognition's configuration through getters and setters. boot rewrites its templated
 * text with a TemplateResolver.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;

import java.util.List;

/**
 * A named list of sentences that a trigger or a recognition event listens for.
 */
public class Recognition {
    private int id;
    private String name;
    private List<Sentence> sentences;

    public Recognition() {

    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public List<Sentence> getSentences() {
        return sentences;
    }

    public void setSentences(List<Sentence> sentences) {
        this.sentences = sentences;
    }

    /**
     * Resolves the name, then boots each sentence in list order, in place. An empty list only
     * changes the name; a null list throws NullPointerException.
     */
    public void boot(TemplateResolver templateResolver) {
        this.name = templateResolver.resolve(this.name);

        for (Sentence sentence : this.getSentences()) {
            sentence.boot(templateResolver);
        }
    }
}
