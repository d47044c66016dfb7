/*
 * Stores one message row in the message table, holding ids for a user, a who and a what, operation
 * and kind strings, content, a read flag, logo fields and post-bar reply details. Most members are
 * plain column accessors. The only logic lives in two getters: getUser loads the User for whoId
 * through UserDao on first use and caches it in an unmapped field, and getReaded treats a missing
 * read flag as already read.
 */
package cn.galvivo.ormlite.model;

import cn.galvivo.ormlite.dao.UserDao;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;

@DatabaseTable(tableName = "message")
public class Message implements Serializable {
    private static final long serialVersionUID = -3306892027964535952L;

    /**
     * Local primary key generated on create; null until the message is saved.
     */
    @DatabaseField(canBeNull = false, columnName = "id", unique = true, generatedId = true)
    private Integer id;

    @DatabaseField(columnName = "user_id")
    private Integer userId;
    @DatabaseField(columnName = "who_id")
    private Integer whoId;
    @DatabaseField(columnName = "operation")
    private String operation;

    @DatabaseField(columnName = "what_id")
    private Integer whatId;

    @DatabaseField(columnName = "content")
    private String content;

    /**
     * Has no default, unlike the createdAt fields of Material and Photo, so it stays null unless
     * set.
     */
    @DatabaseField(columnName = "create_at")
    private Date createAt;

    /**
     * Not a column: filled by setUser or lazily by getUser and never saved with the message, so a
     * freshly loaded message starts with no cached user.
     */
    private User user;

    @DatabaseField(columnName = "kind")
    private String kind;
    @DatabaseField(columnName = "post_bar_level")
    private String postBarLevel;
    /**
     * The field names start with postBar but these column names do not, so queries must use
     * open_url, post_url, replied_content and reply_content.
     */
    @DatabaseField(columnName = "open_url")
    private String postBarOpenUrl;
    @DatabaseField(columnName = "post_url")
    private String postBarPostUrl;
    @DatabaseField(columnName = "replied_content")
    private String postBarRepliedContent;
    @DatabaseField(columnName = "reply_content")
    private String postBarReplyContent;
    /**
     * Comment and post ids are kept as strings, not integers.
     */
    @DatabaseField(columnName = "post_bar_comment_id")
    private String postBarReplyComment_id;
    @DatabaseField(columnName = "post_bar_post_id")
    private String postBarReplyPost_id;

    /**
     * New messages start unread; see getReaded for the null case.
     */
    @DatabaseField(columnName = "readed")
    private Boolean readed = false;

    @DatabaseField(columnName = "logo_url")
    private String logoUrl;

    @DatabaseField(columnName = "note")
    private String note;

    public String getPostBarOpenUrl() {
        return postBarOpenUrl;
    }

    public void setPostBarOpenUrl(String postBarOpenUrl) {
        this.postBarOpenUrl = postBarOpenUrl;
    }

    public String getPostBarPostUrl() {
        return postBarPostUrl;
    }

    public void setPostBarPostUrl(String postBarPostUrl) {
        this.postBarPostUrl = postBarPostUrl;
    }

    public String getPostBarRepliedContent() {
        return postBarRepliedContent;
    }

    public void setPostBarRepliedContent(String postBarRepliedContent) {
        this.postBarRepliedContent = postBarRepliedContent;
    }

    public String getPostBarReplyContent() {
        return postBarReplyContent;
    }

    public void setPostBarReplyContent(String postBarReplyContent) {
        this.postBarReplyContent = postBarReplyContent;
    }

    public String getPostBarLevel() {
        return postBarLevel;
    }

    public void setPostBarLevel(String postBarLevel) {
        this.postBarLevel = postBarLevel;
    }

    public String getPostBarReplyComment_id() {
        return postBarReplyComment_id;
    }

    public void setPostBarReplyComment_id(String postBarReplyComment_id) {
        this.postBarReplyComment_id = postBarReplyComment_id;
    }

    public String getPostBarReplyPost_id() {
        return postBarReplyPost_id;
    }

    public void setPostBarReplyPost_id(String postBarReplyPost_id) {
        this.postBarReplyPost_id = postBarReplyPost_id;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getWhoId() {
        return whoId;
    }

    public void setWhoId(Integer whoId) {
        this.whoId = whoId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public Integer getWhatId() {
        return whatId;
    }

    public void setWhatId(Integer whatId) {
        this.whatId = whatId;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public Date getCreateAt() {
        return createAt;
    }

    public void setCreateAt(Date createAt) {
        this.createAt = createAt;
    }

    /**
     * Only when no user is cached and whoId is set does it query
     * UserDao.getInstance().findByUserId with whoId, not userId. A null result is not cached, so
     * each call repeats the query until a user is found. setUser replaces the cache directly, and
     * a later setWhoId does not reset it.
     */
    public User getUser() {
        if (user == null && getWhoId() != null) {
            user = UserDao.getInstance().findByUserId(getWhoId());
        }
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    /**
     * A null flag counts as read: it becomes true and is stored, the opposite of the field's false
     * default for new messages.
     */
    public Boolean getReaded() {
        if (readed == null) {
            readed = true;
        }
        return readed;
    }

    public void setReaded(Boolean readed) {
        this.readed = readed;
    }

    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    /**
     * Declared after its accessors but mapped like any other column, to logo_path.
     */
    @DatabaseField(columnName = "logo_path")
    private String logoPath;

    public String getNote() {
        return note;
    }

    public void setNote(String note) {
        this.note = note;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }
}
