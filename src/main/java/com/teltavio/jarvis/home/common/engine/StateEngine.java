/*
 * Keeps the configured categories and indexes their states under "category.state" keys. It also
 * offers name lookups for categories and states. Both lookups are linear, case-sensitive, return
 * the first match, and return null when nothing matches.
 */
package com.teltavio.jarvis.home.common.engine;

import com.teltavio.jarvis.home.common.config.bean.v1.Category;
import com.teltavio.jarvis.home.common.config.bean.v1.State;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StateEngine {

    /**
     * Category "Lights" with state "On" is keyed "Lights.On". A repeated key replaces the earlier
     * entry.
     */
    Map<String, CategoryState> states = new HashMap<>();
    private List<Category> categories;

    public StateEngine(List<Category> categories) {
        this.categories = categories;
        for (Category category : categories) {
            List<State> categoryStates = category.getStates();
            for (State state : categoryStates) {
               states.put(category.getName() + "." + state.getName(), new CategoryState(category, state));
            }
        }
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Returns the first state of this category whose name equals the given one exactly, or null.
     */
    public static State findState(Category category, String name) {
        State found = null;
        for (State state : category.getStates()) {
            if (state.getName().equals(name)) {
                found = state;
                break;
            }
        }
        return found;
    }

    /**
     * Searches the categories given to the constructor in list order.
     */
    public Category findCategory(String name) {
        Category found = null;
        for(Category category:categories) {
            if(category.getName().equals(name)) {
                found = category;
                break;
            }
        }
        return found;
    }

    /**
     * Pairs a state with its category as the value of the states map.
     */
    static public class CategoryState {
        private Category category;
        private State state;

        public CategoryState(Category category, State state) {
            this.category = category;
            this.state = state;
        }
    }
}
