/*
 * Event that carries a Comment alongside its tag. The tag-only constructor leaves the comment
 * null, so getComment may return null.
 */
package cn.galvivo.bean.eventbus;

import cn.galvivo.ormlite.model.Comment;

public class CommentEvent extends EventBusMessage {

    private Comment comment;//待处理评论模型
    public CommentEvent(String tag, Comment comment) {
        super(tag);
        this.comment = comment;
    }
    public CommentEvent(String tag) {
        super(tag);
    }

    public Comment getComment() {
        return comment;
    }
}
