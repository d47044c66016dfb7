package cn.galvivo.modules.story.model.event;

/**
 * Posted when a story's comment list learns its reply count; the count is the server's text.
 */
public class StoryCommentCountEvent {
    public String allRepliesCount;

    public StoryCommentCountEvent(String allRepliesCount) {
        this.allRepliesCount = allRepliesCount;
    }
}
