/*
 * Status snapshot pairing each variable with its current text value and each category with its
 * current State, kept as two lists. There are no add or set methods, so callers fill the lists
 * through the live lists the getters return. Both lists start empty rather than null.
 */
package com.teltavio.jarvis.home.common.config.bean;

import com.teltavio.jarvis.home.common.config.bean.v1.Category;
import com.teltavio.jarvis.home.common.config.bean.v1.State;
import com.teltavio.jarvis.home.common.config.bean.v1.Variable;

import java.util.LinkedList;
import java.util.List;

public class ConfigStatus {
    private List<VariableStatus> variablesStatus;
    private List<CategoryStatus> categoriesStatus;

    public ConfigStatus() {
        this.variablesStatus = new LinkedList<>();
        this.categoriesStatus = new LinkedList<>();
    }

    public List<CategoryStatus> getCategoriesStatus() {
        return categoriesStatus;
    }

    public List<VariableStatus> getVariablesStatus() {
        return variablesStatus;
    }

    /**
     * Fixed pair of a category and the State it holds, set once in the constructor; nothing checks
     * either value for null.
     */
    public static final class CategoryStatus {
        private Category category;
        private State value;

        public CategoryStatus(Category category, State value) {
            this.category = category;
            this.value = value;
        }

        public Category getCategory() {
            return category;
        }

        public State getValue() {
            return value;
        }
    }

    /**
     * Fixed pair of a variable and its value as a string; the value is not validated against the
     * variable.
     */
    public static final class VariableStatus {
        private Variable variable;
        private String value;

        public VariableStatus(Variable variable, String value) {
            this.variable = variable;
            this.value = value;
        }

        public String getValue() {
            return value;
        }

        public Variable getVariable() {
            return variable;
        }
    }
}
