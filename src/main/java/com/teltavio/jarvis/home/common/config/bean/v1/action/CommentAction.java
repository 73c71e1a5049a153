/*
 * Carries a free-text comment for a comment action. boot rewrites the text in place through the
 * TemplateResolver. copyAndEvaluate copies the resolved text into a new Data without evaluating it
 * against the scope, and toJson writes it as a single quoted pair.
 */
package com.teltavio.jarvis.home.common.config.bean.v1.action;

import com.teltavio.jarvis.home.common.config.TemplateResolver;
import com.teltavio.jarvis.home.common.config.NameLookup;
import com.teltavio.jarvis.home.common.config.bean.v1.AbstractAction;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class CommentAction extends AbstractAction {
    public final static String ACTION_NAME = "Comment";

    public CommentAction.Data getActionData() {
        return (CommentAction.Data) actionData;
    }

    public void setActionData(CommentAction.Data actionData) {
        this.actionData = actionData;
    }

    public static class Data extends AbstractData<CommentAction.Data> {
        private String comment;

        public String getComment() {
            return comment;
        }

        public void setComment(String comment) {
            this.comment = comment;
        }

        @Override
        public void boot(TemplateResolver resolver) {
            // Replaces the stored text with the resolver's output, so this instance is changed and
            // any copy made later sees the resolved value.
            comment = resolver.resolve(comment);
        }

        @Override
        public void updateReferences(NameLookup nameLookup) {

        }

        @Override
        public CommentAction.Data copyAndEvaluate(Logger logger, ScopeContext scopeContext) {
            CommentAction.Data data = new CommentAction.Data();
            data.setComment(getComment());
            return data;
        }

        @Override
        public String toJson() {
            // A null comment is concatenated as the text null, giving "comment":"null".
            return "\"comment\":\"" + comment + "\"";
        }
    }

}
