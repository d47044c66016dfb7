package cn.galvivo.modules.av.model.bean;

import android.graphics.drawable.Drawable;

import java.util.List;

/**
 * One row of the live room's chat list. Type 0 is a user's chat or gift line, type 1 a system line;
 * a row carrying a systemMsgBean is drawn as that system message instead.
 */
public class ChatEntity {
    /** Id of the user who sent the line; a click on the name opens that user. */
    public String identity;
    /** Id of the user the content is about (system lines). */
    public String contentUserId;
    public String userNameColor;
    public String imageName;
    /** Tag image urls shown before the sender's name. */
    public List<String> tags;
    /** Gift picture drawn after the content. */
    public Drawable drawable;
    public IMMusicMsg imMusicMsg;
    public SystemMsgBean systemMsgBean;

    private String senderName;
    private String content;
    private int type;

    public String getSenderName() {
        return senderName;
    }

    public void setSenderName(String senderName) {
        this.senderName = senderName;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
