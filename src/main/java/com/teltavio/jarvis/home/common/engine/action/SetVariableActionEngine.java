/*
 * Assigns a new value to a named variable when the action runs: the name is looked up in the
 * scope's local variables, then in the global ones, and the configured new value is evaluated
 * against the current scope before it is stored.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.SetVariableAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.engine.util.VariableEvaluator;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class SetVariableActionEngine extends BaseActionHandler
{
	/** for simple cast */
	private SetVariableAction action;

	
	/**
	 * Only constructor to use
	 * 
	 * @param action the action to run
	 */
	public SetVariableActionEngine(SetVariableAction action)
	{
		super(action, true);
		this.action = action;
	}

	@Override
	public Object runAction(Logger context, ScopeContext scopeContext, EngineListener listener)
	{
		// get input parameters
		SetVariableAction.Data data = action.getActionData();

		// get variable
		VariableEvaluator var = scopeContext.getLocalVariables().get(data.getVariableName());
		// A local variable with the same name shadows a global one; the global map is consulted
		// only when the local lookup returns null.
		if (var == null)
			var = scopeContext.getGlobalContext().getVariables().get(data.getVariableName());
		// When neither scope holds the name, the action does nothing and logs nothing.
		if (var != null)
		{
			// set the value
			data = data.copyAndEvaluate(context, scopeContext);
			// Evaluation happens only after a variable is found, so an unknown name never
			// evaluates the new-value expression.
			var.getVariable().setExpressionValue(data.getNewValue());

			// trace it
			context.info("SetVariableActionEngine", "Set variable: " + var.getVariable().getName() + " with the new value: " + var.getVariable().getExpressionValue());
		}
		return null;
	}
}
