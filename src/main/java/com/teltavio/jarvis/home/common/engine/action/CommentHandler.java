/*
 * Handles CommentAction by writing its comment text to the debug log under the tag
 * CommentActionEngine. It has no other effect, returns null and is allowed in the free edition;
 * the text is logged as stored, without evaluation.
 */
package com.teltavio.jarvis.home.common.engine.action;

import com.teltavio.jarvis.home.common.config.bean.v1.action.CommentAction;
import com.teltavio.jarvis.home.common.engine.EngineListener;
import com.teltavio.jarvis.home.common.engine.util.ScopeContext;
import com.teltavio.jarvis.home.common.feedback.Logger;

public class CommentHandler extends BaseActionHandler {
    private CommentAction commentAction;

    public CommentHandler(CommentAction comment) {
        super(comment, true);
        this.commentAction = comment;
    }

    @Override
    public Object runAction(Logger logger, ScopeContext scopeContext, EngineListener listener) {
        logger.debug("CommentActionEngine", commentAction.getActionData().getComment());
        return null;
    }

}
