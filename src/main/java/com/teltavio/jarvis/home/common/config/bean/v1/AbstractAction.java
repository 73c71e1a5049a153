/*
 * Base type of every action a scenario runs. Jackson picks the concrete subclass from the
 * actionType property in the JSON, using the names registered in @JsonSubTypes, and
 * getActionTypeName maps an instance back to the same name. Each action carries an id, an enabled
 * flag, a remote target and an AbstractData payload. boot and updateReferences just forward to
 * that payload, so the type-specific work is done in the data subclasses. The nested AbstractData
 * sets the contract those payloads implement: evaluation against a scope context, JSON rendering,
 * template resolution and reference updating.
 */
package com.teltavio.jarvis.home.common.config.bean.v1;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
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
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

/**
 * A new action subclass needs an entry here: an actionType value with no matching name makes
 * Jackson's default deserialisation fail, and getActionTypeName returns null for an unlisted
 * class. Names must match exactly; for example TTStoFileAction is registered with its full class
 * name, while the others drop the Action suffix.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, include = JsonTypeInfo.As.PROPERTY, property = "actionType")
@JsonSubTypes({
        @JsonSubTypes.Type(value = ChangeVolumeAction.class, name = "ChangeVolume"),
        @JsonSubTypes.Type(value = CommentAction.class, name = "Comment"),
        @JsonSubTypes.Type(value = NotifyAction.class, name = "Notify"),
        @JsonSubTypes.Type(value = ExecuteScenarioAction.class, name = "ExecuteScenario"),
        @JsonSubTypes.Type(value = HttpGetAction.class, name = "HttpGet"),
        @JsonSubTypes.Type(value = HttpPostAction.class, name = "HttpPost"),
        @JsonSubTypes.Type(value = KillAction.class, name = "Kill"),
        @JsonSubTypes.Type(value = OkGoogleAction.class, name = "OkGoogle"),
        @JsonSubTypes.Type(value = OpenUrlAction.class, name = "OpenUrl"),
        @JsonSubTypes.Type(value = RemoveStateAction.class, name = "RemoveState"),
        @JsonSubTypes.Type(value = ScreenOffAction.class, name = "ScreenOff"),
        @JsonSubTypes.Type(value = ScreenOnAction.class, name = "ScreenOn"),
        @JsonSubTypes.Type(value = SetStateAction.class, name = "SetState"),
        @JsonSubTypes.Type(value = SetVariableAction.class, name = "SetVariable"),
        @JsonSubTypes.Type(value = SpeechAction.class, name = "Speech"),
        @JsonSubTypes.Type(value = StartDiscussionAction.class, name = "StartDiscussion"),
        @JsonSubTypes.Type(value = StopCurrentDiscussionAction.class, name = "StopCurrentDiscussion"),
        @JsonSubTypes.Type(value = TaskerAction.class, name = "Tasker"),
        @JsonSubTypes.Type(value = TTSAction.class, name = "TTS"),
        @JsonSubTypes.Type(value = TTStoFileAction.class, name = "TTStoFileAction"),
        @JsonSubTypes.Type(value = ForceVoiceRecognitionStartAction.class, name = "ForceVoiceRecognitionStart"),
        @JsonSubTypes.Type(value = VoiceRecognitionStartAction.class, name = "VoiceRecognitionStart"),
        @JsonSubTypes.Type(value = VoiceRecognitionStopAction.class, name = "VoiceRecognitionStop"),
        @JsonSubTypes.Type(value = StartHttpServerAction.class, name = "StartHttpServer"),
        @JsonSubTypes.Type(value = StopHttpServerAction.class, name = "StopHttpServer"),
        @JsonSubTypes.Type(value = RefreshLastLocationAction.class, name = "RefreshLastLocation"),
        @JsonSubTypes.Type(value = OpenMapAction.class, name = "OpenMap"),
        @JsonSubTypes.Type(value = StopCameraAction.class, name = "StopCamera"),
        @JsonSubTypes.Type(value = StartCameraAction.class, name = "StartCamera"),
})
public abstract class AbstractAction {
    private int id;
    private boolean enabled;
    private RemoteJarvisTarget target;
    // Protected, and this class has no setter for it, so it is null until subclass code assigns
    // it; boot, updateReferences and the data branch of toString all depend on it being set.
    protected AbstractData actionData;

    public AbstractAction() {
    }

    // @JsonIgnore keeps this derived value out of the serialised output, since @JsonTypeInfo
    // already writes the type name as actionType.
    @JsonIgnore
    public String getActionTypeName() {
        // The annotation is read from the direct superclass, so names are found for classes that
        // extend AbstractAction directly.
        JsonSubTypes jsonSubTypes = this.getClass().getSuperclass().getAnnotation(JsonSubTypes.class);

        // Linear scan that compares exact classes. For a SetVariableAction instance, the entry
        // whose value is SetVariableAction.class matches, and "SetVariable" is returned. If no
        // entry matches, the method falls through to null.
        for (JsonSubTypes.Type subType : jsonSubTypes.value()) {
            if (subType.value() == this.getClass()) {
                return subType.name();
            }
        }
        return null;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public RemoteJarvisTarget getTarget() {
        return target;
    }

    public void setTarget(RemoteJarvisTarget target) {
        this.target = target;
    }


    public AbstractData getActionData() {
        return actionData;
    }

    @Override
    public String toString() {
        // With no payload, only the fully qualified class name is returned. Otherwise the
        // payload's own toJson text is appended after " with data: ".
        if (actionData == null) {
            return this.getClass().getName();
        } else {
            return this.getClass().getName() + " with data: " + actionData.toJson();
        }
    }

    // Requires actionData to be set, because the resolver is passed straight to the payload's
    // boot.
    public void boot(TemplateResolver templateResolver) {
        actionData.boot(templateResolver);
    }

    // Config.beforeSave calls this for every action of every scenario context, passing a
    // NameLookup built from the configuration's scenarios, recognitions, speeches and discussions
    // indexed by id.
    public void updateReferences(NameLookup nameLookup) {
        actionData.updateReferences(nameLookup);
    }

    // The self-referencing type parameter lets each payload declare copyAndEvaluate as returning
    // its own concrete class, so callers need no cast.
    public abstract static class AbstractData<ConcreteDataClass extends AbstractData> {
        /**
         * Takes a logger and the current scope context and returns an instance of the concrete
         * payload type.
         */
        public abstract ConcreteDataClass copyAndEvaluate(Logger logger, ScopeContext scopeContext);

        /**
         * Used by the outer toString to render the payload.
         */
        public abstract String toJson();

        public abstract void boot(TemplateResolver templateResolver);

        public abstract void updateReferences(NameLookup nameLookup);
    }
}
