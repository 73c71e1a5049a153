/*
 * Holds the settings for an action that starts a discussion, given by discussionId, with refInfo
 * naming it for display. boot resolves templates in refInfo. updateReferences then overwrites
 * refInfo with the name the lookup returns for the id. copyAndEvaluate copies both fields into a
 * new Data without evaluating anything.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

import lombok.NoArgsConstructor;

public class StartDiscussionAction extends AbstractAction {
    public static final String ACTION_NAME = "StartDiscussion";

    @Override
    public Data getActionData() {
        return (Data) actionData;
    }

    public void setActionData(Data actionData) {
        this.actionData = actionData;
    }

    /**
     * discussionId is a primitive int, so it is 0 until set.
     */
    @NoArgsConstructor
    public static class Data extends AbstractAction.AbstractData<Data> {
        /**
         * The name id of a discussion to be executed.
         */
        private int discussionId;
        /**
         * A name to refer to the Action.
         */
        private String refInfo;


        public String getRefInfo() {
            return refInfo;
        }

        public void setRefInfo(String refInfo) {
            this.refInfo = refInfo;
        }

        public int getDiscussionId() {
            return discussionId;
        }

        public void setDiscussionId(int discussionId) {
            this.discussionId = discussionId;
        }

        @Override
        public String toJson() {
            // The numeric id is quoted like the text field, e.g. 7 gives "discussionId":"7".
            return "\"discussionId\":\"" + discussionId + "\", " +
                    "\"refInfo\":\"" + refInfo +
                    "\"";

        }


        @Override
        public void boot(TemplateResolver myResolver) {
            refInfo = myResolver.resolve(refInfo);
        }

        @Override
        public void updateReferences(NameLookup lookup) {
            // Whatever refInfo holds at this point is passed as the second argument, and the
            // lookup's result replaces it.
            refInfo = lookup.getDiscussionName(discussionId, this.refInfo);
        }


        @Override
        public Data copyAndEvaluate(Logger logger, ScopeContext scopeVariables) {
            Data copy = new Data();
            copy.setDiscussionId(getDiscussionId());
            copy.setRefInfo(getRefInfo());
            return copy;
        }
    }
}
