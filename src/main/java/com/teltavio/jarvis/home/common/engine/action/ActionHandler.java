/*
 * Turns configured action beans into handlers and runs them with a free-edition gate, remote
 * forwarding and local execution. create maps each concrete action class to its handler subclass.
 * execute applies the free-edition check, optionally calls listener.prepare, then hands off to
 * sendOrRunLocally. sendOrRunLocally resolves the action's target to device tokens and sends those
 * devices an evaluated JSON copy of the action data. It then calls the subclass's run when this
 * device is also targeted. createRemoteAction is the receiving side: it rebuilds an action from a
 * type name and JSON data and queues it as a low-priority activity launch.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.BuildFlags;
import com.teltavio.jarvis.home.common.config.SettingsProvider;
import com.teltavio.jarvis.home.common.config.bean.Settings;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.ChangeVolumeAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.CommentAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.ExecuteScenarioAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.ForceVoiceRecognitionStartAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.HttpGetAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.HttpPostAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.KillAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.NotifyAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.OkGoogleAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.OpenMapAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.OpenUrlAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.RefreshLastLocationAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.RemoveStateAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.ScreenOffAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.ScreenOnAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.SetStateAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.SetVariableAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.SpeechAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.StartCameraAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.StartDiscussionAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.StartHttpServerAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.StopCameraAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.StopCurrentDiscussionAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.StopHttpServerAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.TTSAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.TTStoFileAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.TaskerAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.VoiceRecognitionStartAction;
import com.teltavio.jarvis.home.common.config.bean.v1.action.VoiceRecognitionStopAction;
import com.teltavio.jarvis.home.common.engine.ConfigEngine;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.JarvisEngine;
import com.teltavio.jarvis.home.common.engine.ActivityLauncher;
import com.teltavio.jarvis.home.common.engine.TargetFilter;
import com.teltavio.jarvis.home.common.engine.activity.ActionActivityEngine;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.engine.util.VariableEvaluator;
import com.teltavio.jarvis.home.common.engine.util.exprEvaluator.ExpressionEvaluator;
import com.teltavio.jarvis.home.common.exception.ConfigException;
import com.teltavio.jarvis.home.common.feedback.JsonUtil;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.teltavio.jarvis.home.common.service.FirebaseMsgService;
import com.teltavio.jarvis.home.common.service.util.MessageSender;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class ActionHandler {
    /**
     * The bean this handler executes; its target and data drive sendOrRunLocally, and toString
     * delegates to it.
     */
    private AbstractAction action;
    /**
     * When false, execute refuses the action whenever BuildFlags.isFreeEdition is true.
     */
    private boolean freeVersionAllowed;
    /**
     * Set only through requirePrepare; when true, execute calls listener.prepare before anything
     * is sent or run.
     */
    private boolean needsPrepare;

    public ActionHandler(AbstractAction action, boolean freeVersionAllowed) {
        this.action = action;
        this.freeVersionAllowed = freeVersionAllowed;
        this.needsPrepare = false;
    }

    /**
     * Subclasses call this from their constructor so that every later execute calls
     * listener.prepare first; nothing here clears the flag again.
     */
    protected void requirePrepare() {
        needsPrepare = true;
    }

    /**
     * Tests the action's class against each known type in turn and wraps it in the matching
     * handler. The first instanceof that matches wins, so a type that extends another listed type
     * must be tested above it. A null action fails every test and reaches the else branch, where
     * action.getClass() throws NullPointerException rather than ConfigException.
     */
    public static ActionHandler create(AbstractAction action) throws ConfigException {
        ActionHandler engine;
        if (action instanceof ChangeVolumeAction) {
            engine = new ChangeVolumeHandler((ChangeVolumeAction) action);

        } else if (action instanceof CommentAction) {
            engine = new CommentHandler((CommentAction) action);

        } else if (action instanceof ExecuteScenarioAction) {
            engine = new ExecuteScenarioHandler(((ExecuteScenarioAction) action));

        } else if (action instanceof HttpPostAction) {
            engine = new HttpPostHandler((HttpPostAction) action);

        } else if (action instanceof HttpGetAction) {
            engine = new HttpGetHandler((HttpGetAction) action);

        } else if (action instanceof OkGoogleAction) {
            engine = new OkGoogleHandler((OkGoogleAction) action);

        } else if (action instanceof KillAction) {
            engine = new KillHandler((KillAction) action);

        } else if (action instanceof OpenUrlAction) {
            engine = new OpenUrlActionEngine((OpenUrlAction) action);

        } else if (action instanceof RemoveStateAction) {
            engine = new RemoveStateActionEngine((RemoveStateAction) action);

        } else if (action instanceof ScreenOffAction) {
            engine = new ScreenOffActionEngine((ScreenOffAction) action);

        } else if (action instanceof ScreenOnAction) {
            engine = new ScreenOnActionEngine((ScreenOnAction) action);

        } else if (action instanceof SetStateAction) {
            engine = new SetStateActionEngine((SetStateAction) action);

        } else if (action instanceof SetVariableAction) {
            engine = new SetVariableActionEngine((SetVariableAction) action);

        } else if (action instanceof ForceVoiceRecognitionStartAction) {
            engine = new ForceVoiceRecognitionStartHandler((ForceVoiceRecognitionStartAction) action);

        } else if (action instanceof VoiceRecognitionStartAction) {
            engine = new VoiceRecognitionStartHandler((VoiceRecognitionStartAction) action);

        }else if (action instanceof VoiceRecognitionStopAction) {
            engine = new VoiceRecognitionStopHandler((VoiceRecognitionStopAction) action);

        } else if (action instanceof SetVariableAction) {
            engine = new SetVariableActionEngine((SetVariableAction) action);

        } else if (action instanceof StartDiscussionAction) {
            engine = new StartDiscussionActionEngine((StartDiscussionAction) action);

        } else if (action instanceof StopCurrentDiscussionAction) {
            // This handler receives the action as an AbstractAction, without a cast.
            engine = new StopCurrentDiscussionActionEngine(action);

        } else if (action instanceof TaskerAction) {
            engine = new TaskerHandler((TaskerAction) action);

        } else if (action instanceof TTSAction) {
            engine = new TtsHandler((TTSAction) action);

        } else if (action instanceof TTStoFileAction) {
            engine = new TtsToFileHandler((TTStoFileAction) action);

        } else if (action instanceof SpeechAction) {
            engine = new SpeechActionEngine((SpeechAction) action);

        } else if (action instanceof NotifyAction) {
            engine = new NotifyHandler((NotifyAction) action);

        } else if (action instanceof StartHttpServerAction) {
            engine = new StartHttpServerActionEngine((StartHttpServerAction) action);

        } else if (action instanceof StopHttpServerAction) {
            engine = new StopHttpServerActionEngine((StopHttpServerAction) action);

        } else if (action instanceof RefreshLastLocationAction) {
            engine = new RefreshLastLocationActionEngine((RefreshLastLocationAction) action);

        } else if (action instanceof OpenMapAction) {
            engine = new OpenMapActionEngine((OpenMapAction) action);

        } else if (action instanceof StartCameraAction) {
            engine = new StartCameraActionEngine((StartCameraAction) action);

        } else if (action instanceof StopCameraAction) {
            engine = new StopCameraActionEngine((StopCameraAction) action);

        } else {
            // Any action class not listed above makes handler creation fail with a ConfigException
            // naming that class.
            throw new ConfigException("Unknown Action " + action.getClass() + " Add this type in the class AbstractActionEngine");
        }
        return engine;
    }

    /**
     * Returns whatever run returned. It returns null when the action is refused in the free
     * edition, when this device is not targeted, or when sendOrRunLocally caught an exception. An
     * action is refused only when both its handler disallows the free version and the build is the
     * free edition; the refusal is logged and shown to the user, and nothing is sent or run.
     */
    public Object execute(Logger logger, ScopeContext scope, ConfigEngine configEngine, EngineListener listener) {
        Object result = null;
        if (!isFreeAllowed() && BuildFlags.isFreeEdition) {
            logger.error(action.getClass().getSimpleName(), "The Free version cannot launch this action");
            listener.showMessage(logger, "The Free version cannot launch the action: " + action.getClass().getSimpleName(), null, null);
        } else {
            // prepare the targets before the action runs
            if (needsPrepare) {
                // Because this precedes sendOrRunLocally, prepare is called even when the action
                // only goes to remote devices.
                listener.prepare();
            }
            result = sendOrRunLocally(logger, scope, configEngine, listener);
        }
        return result;
    }

    @Override
    public String toString() {
        return action.toString();
    }

    /**
     * Subclass hook, called only from sendOrRunLocally when this device is targeted. The scope
     * passed in is the config engine's context when a config engine is present, otherwise the
     * caller's scope.
     */
    protected abstract Object run(Logger logger, ScopeContext scope, ConfigEngine configEngine, EngineListener listener);

    public boolean isFreeAllowed() {
        return freeVersionAllowed;
    }

    /**
     * Sends the action to the targeted remote devices and runs it locally when this device is targeted.
     */
    public Object sendOrRunLocally(Logger logger, ScopeContext scope, ConfigEngine configEngine, EngineListener listener) {
        Object result = null;
        try {
            SettingsProvider settingsProvider = scope.getGlobalContext().getConfig();
            Settings settings = settingsProvider.getSettings();

            TargetFilter targetFilter;
            // A null target builds a default TargetFilter; which devices that default matches is
            // decided by TargetFilter.
            if (action.getTarget() == null) {
                targetFilter = new TargetFilter();
            } else {
                targetFilter = new TargetFilter(action.getTarget());
            }
            // The resolved map's keys are the device tokens messages go to; its values are only
            // written to the debug log.
            TargetFilter.DeviceTokens deviceTokens = targetFilter.resolveTokens(settingsProvider);

            // dynamic ip
            if (!deviceTokens.getTokens().isEmpty()) {
                // The action data is evaluated against the current scope before serialising, so
                // remote devices receive the values computed on this device.
                final String actionToJson = action.getActionData().copyAndEvaluate(logger, scope).toJson();
                Map<String, Object> params = new HashMap<>();
                // With no config engine the config name is null; createRemoteAction on the
                // receiving side then uses the engine's global context.
                params.put("config", configEngine == null ? null : configEngine.getConfig().getName());
                params.put("actionNameToExecute", action.getActionTypeName());
                params.put("jsonActionData", actionToJson);
                // time is the send moment in epoch milliseconds. fromTokenId and fromJarvisName
                // identify this device, and jarvisKey carries the HTTP API key from settings.
                params.put("time", System.currentTimeMillis());
                params.put("fromTokenId", MessageSender.getFirebaseToken());
                params.put("fromJarvisName", settings.getJarvisHomeName());
                params.put("jarvisKey", settings.getHttpApiKey());
                // Only an ExecuteScenarioAction contributes withVariables. For any other action
                // null is passed, and no withVariables entry is added.
                addWithVariables(logger, scope, params, action instanceof ExecuteScenarioAction ? ((ExecuteScenarioAction) action).getActionData().getWithVariables() : null);
                logger.debug("ActionEngine", "Send using Dynamic IP " + action.getActionTypeName() + " with data:" + actionToJson + " on " + deviceTokens.getTokens().values());

                listener.sendToDevices(logger, deviceTokens.getTokens().keySet(), params);
            }

            // local execution
            if (listener != null && targetFilter.isTargeted(settingsProvider)) {
                logger.debug("ActionEngine", "local execution of: " + action.getActionTypeName() + " with data: " + (action.getActionData() == null ? null : action.getActionData().toJson()));
                result = run(logger, configEngine != null ? configEngine.getContext() : scope, configEngine, listener);
            }
        } catch (Exception e) {
            // Any exception from target resolution, evaluation, sending or run is logged and
            // swallowed here, and the method then returns null.
            logger.error("ActionEngine", "There is a problem in the action analysis", e);
        }
        return result;
    }

    /**
     * Each requested name is looked up in local variables first, then in global ones; a name
     * found in neither is left out. Its
     * expression is evaluated now and sent as a string. For example, ["count"] evaluating to 3
     * gives {"count":"3"}. A null result is stored as null. The map is sent as one JSON string
     * under "withVariables".
     */
    private void addWithVariables(Logger logger, ScopeContext scopeContext, Map<String, Object> params, List<String> wantedByAction) {
        if (wantedByAction != null) {
            Map<String, String> withVariablesMap = new HashMap<String, String>();
            for (String key : wantedByAction) {
                // A local variable shadows a global one of the same name, because the global
                // lookup happens only when the local lookup returns null.
                VariableEvaluator value = scopeContext.getLocalVariables().get(key);
                if (value == null) {
                    // try by global context
                    value = scopeContext.getGlobalContext().getVariables().get(key);
                }
                if (value == null) {
                    // a name known neither here nor globally is not sent
                    continue;
                }
                // A fresh ExpressionEvaluator evaluates the stored expression against the sending
                // scope, so the receiver gets this device's current value, not the expression.
                final Object resultEvaluated = ExpressionEvaluator.create().evaluate(logger, value.getVariable().getExpressionValue(), scopeContext);
                withVariablesMap.put(key, resultEvaluated == null ? null : resultEvaluated.toString());
            }
            // If serialising the map fails, the failure is logged and withVariables is omitted,
            // while the remaining params are still sent.
            try {
                params.put("withVariables", JsonUtil.toJson(withVariablesMap));
            } catch (RuntimeException e) {
                logger.error("ActionEngine", "jsonTools.toString", e);
            }

        }
    }


    /**
     * Builds an activity launch that executes an action received from a remote device.
     */
    public static ActivityLauncher.ActivityLaunch createRemoteAction(Logger logger, JarvisEngine jarvisEngine, TargetFilter targetFilter, FirebaseMsgService.CallerDevice calledBy, String configName, String actionName, String actionData, EngineListener engineListener) {
        // The action JSON is built by string concatenation: actionName goes between quotes without
        // escaping, and actionData is inserted raw, so it must already be a JSON value. For
        // example, actionName "A" with data {"x":1} gives { "actionType":"A",
        // "enabled":true,"id":-1,"actionData":{"x":1}}.
        String actionJson = "{ " +
                "\"actionType\":\"" + actionName + "\", " +
                "\"enabled\":true," + // the requested action is enabled
                "\"id\":-1," + // placeholder id
                "\"actionData\":" + actionData +
                "}";

        // parse JSON
        AbstractAction actionNode = null;
        // Stays null when any step below throws, and callers then receive null.
        ActivityLauncher.ActivityLaunch activityLaunch = null;

        try {
            actionNode = JsonUtil.fromJson(actionJson, AbstractAction.class);
            // The filter's target is copied onto the rebuilt action, so when it later runs through
            // execute, sendOrRunLocally routes it by that target.
            actionNode.setTarget(targetFilter.getTarget());

            final ConfigEngine configEngine;
            // A null config name, as sent when the sender had no config engine, skips the lookup
            // entirely.
            if (configName == null) {
                configEngine = null;
            } else {
                configEngine = jarvisEngine.findConfigEngine(configName);
            }
            // An unknown config name only logs a warning. The launch then falls back to the
            // engine-level global context.
            if (configEngine == null && configName != null) {
                logger.warn("JarvisEngine", "Config not found: " + configName);
            }
            if (configEngine == null) {
                activityLaunch = ActivityLauncher.newLaunchForEngine(logger, engineListener, calledBy, jarvisEngine.getGlobalContext(), ActivityLauncher.Priority.LOW);
            } else {
                activityLaunch = ActivityLauncher.newLaunch(logger, engineListener, calledBy, configEngine, ActivityLauncher.Priority.LOW);
            }
            // configEngine may be null here, when the launch was built for the engine's global
            // context.
            activityLaunch.addTask(new ActionActivityEngine(actionNode), configEngine);
        } catch (Exception e) {
            logger.error("ActionEngine", "There is a problem in the action analysis", e);
        }
        // Returns null whenever parsing, the config lookup or building the launch threw; the error
        // is already logged.
        return activityLaunch;
    }

}
