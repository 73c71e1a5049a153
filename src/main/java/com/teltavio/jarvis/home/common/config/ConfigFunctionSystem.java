/*
 * Supplies a shared expression function system whose random function walks a template's segments
 * in turn, keeping a separate counter for each variable chosen through setCurrentVariable.
 */
package com.teltavio.jarvis.home.common.config;

import com.teltavio.jarvis.home.common.config.bean.v1.Variable;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.bean.FunctionSystem;
import com.teltavio.jarvis.home.common.feedback.TextUtil;

import java.util.HashMap;
import java.util.Map;

public class ConfigFunctionSystem extends FunctionSystem {
    private static ConfigFunctionSystem INSTANCE = new ConfigFunctionSystem();
    /**
     * Keyed by variable; the stored value is the index of the segment last returned for that
     * variable.
     */
    private Map<Variable, Integer> randomCounts = new HashMap<Variable, Integer>();
    private Variable currentVariable;

    public static ConfigFunctionSystem getInstance() {
        return INSTANCE;
    }

    public void setCurrentVariable(Variable currentVariable) {
        this.currentVariable = currentVariable;
    }

    @Override
    public String random(String template) {
        // The first call for a variable yields index 0, then 1, 2 and so on, and the counter never
        // resets, so setCurrentVariable must be called before each variable's template is
        // evaluated.
        Integer idx = randomCounts.get(currentVariable);
        idx = idx == null ? 0 : idx + 1;
        randomCounts.put(currentVariable, idx);

        return TextUtil.segmentAt(template, idx);
    }

}
