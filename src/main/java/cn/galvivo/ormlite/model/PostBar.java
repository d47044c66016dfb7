/*
 * Models a post bar both as a row of the OrmLite table post_bar and as a plain bean that serves as
 * a feed entry, a list item and a Java-serializable object. Fields marked with DatabaseField are
 * stored as columns; all other fields live only in memory and are filled through setters, public
 * fields or JSON parsing. Many getters swap a null field for a default and store that default, so
 * reading a value can change the object's state. JSON input is turned into an instance by parse,
 * which hands the object to ApiClient and returns a new result rather than filling the receiver.
 */
package cn.galvivo.ormlite.model;

import cn.galvivo.bean.ShowFeed;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.retrofit.ParseInterface;
import cn.galvivo.ui.view.v4.ListItem;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.tencent.TIMGroupReceiveMessageOpt;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;

/**
 * OrmLite maps every DatabaseField member to a column of post_bar; renaming a columnName changes
 * the schema, so existing databases need an upgrade step to match.
 */
@DatabaseTable(tableName = "post_bar")
public class PostBar implements ShowFeed,ParseInterface<PostBar>,ListItem,Serializable {
    /**
     * Fixed stream version for Java serialization; changing it makes previously serialized PostBar
     * objects fail to deserialize.
     */
    private static final long serialVersionUID = 699800602544839379L;

    /**
     * Local primary key that OrmLite fills in when the row is created, so it stays null on objects
     * that were only parsed from JSON and never saved.
     */
    @DatabaseField(generatedId = true, unique = true, columnName = "id", canBeNull = false)
    private Integer id;

    /**
     * Server-side identity, indexed for lookups and nullable because rows may exist locally before
     * the server assigns one; it is separate from the local generated id.
     */
    @DatabaseField(index = true, canBeNull = true, columnName = "id_in_server")
    private Integer idInServer;

    @DatabaseField(columnName = "channel_id")
    private Integer channelId;

    @DatabaseField(columnName = "channel_code")
    private String channelCode;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "info")
    private String info;

    @DatabaseField(columnName = "logo_path")
    private String logoPath;

    @DatabaseField(columnName = "logo_etag")
    private String logoEtag;

    @DatabaseField(columnName = "icon_path")
    private String iconPath;

    @DatabaseField(columnName = "icon_etag")
    private String iconEtag;

    /**
     * Defaults to the moment the object is constructed; OrmLite overwrites it with the stored
     * value when a row is loaded.
     */
    @DatabaseField(columnName = "created_at")
    private Date createdAt = new Date();

    @DatabaseField(columnName = "user_id")
    private Integer userId;

    @DatabaseField(columnName = "user_name")
    private String userName;

    @DatabaseField(columnName = "user_icon")
    private String userIcon;

    @DatabaseField(columnName = "followers_count")
    private Integer followersCount;

    /**
     * The count columns are nullable Integers; their getters below turn a missing value into zero
     * on first read.
     */
    @DatabaseField(columnName = "videos_count")
    private Integer videosCount;

    @DatabaseField(columnName = "photos_count")
    private Integer photosCount;

    @DatabaseField(columnName = "scenes_count")
    private Integer scenesCount;

    /**
     * Not a column, so it is lost on a database round trip; only the in-memory object and Java
     * serialization keep it.
     */
    private Boolean first;

    private Boolean followed;

    private String rank;

    /**
     * Starts as an empty list so callers can iterate without a null check, but setRules can still
     * replace it with null.
     */
    private List<String> rules = new ArrayList<>();

    private Boolean selected;

    @DatabaseField(columnName = "statuses_count")
    private Integer statusesCount;

    /**
     * Stored as a column; a null value read through getKind becomes "video_upload" and stays so
     * until set again.
     */
    @DatabaseField(columnName = "kind")
    private String kind;

    @DatabaseField(columnName = "post_bar_level")
    private String postBarLevel;

    /**
     * Nullable Boolean column; getFriendOnly, getAdminAgree and getEveryoneScan each report a
     * missing value as false and store it.
     */
    @DatabaseField(columnName = "friend_only")
    private Boolean friendOnly;

    @DatabaseField(columnName = "admin_agree")
    private Boolean adminAgree;


    @DatabaseField(columnName = "everyone_scan")
    private Boolean everyoneScan;


    /**
     * In-memory only, with no default; callers must allow for null here.
     */
    private Integer userFollowState;

    private String recommendation;

    private String userVip;

    /**
     * Public and also exposed through getType and setType, so direct writes skip the accessors.
     */
    public String type;

    private String seq;

    private String recommendationKind;

    private Integer postPoints;

    private List<Photo> photos;

    private Integer worksCount;

    private String visibleLimit;

    private Integer subscribeCount;

    private String mark_url;

    /**
     * Starts at zero, but getNewsCount has no null fallback, so after setNewsCount(null) it
     * returns null.
     */
    private Integer newsCount=0;

    private Boolean h5;

    /**
     * Public field backing the getItemLogo and setItemLogo pair; code may read it directly as
     * well.
     */
    public String itemLogoPath;

    /**
     * Primitive int, so it reads 0 when never set and cannot be null, unlike the boxed counters.
     */
    private int newAppliesCount;

    /**
     * Holds a Tencent IM receive option for the group; it is not a column, so it is never written
     * to the table.
     */
    public TIMGroupReceiveMessageOpt messageOpt;

    public String getMark_url() {
        return mark_url;
    }

    public void setMark_url(String mark_url) {
        this.mark_url = mark_url;
    }

    public String getVisibleLimit() {
        return visibleLimit;
    }

    public void setVisibleLimit(String visibleLimit) {
        this.visibleLimit = visibleLimit;
    }

    /**
     * Lazy default: the first read of a null value stores false, so later reads and serialization
     * see false rather than null.
     */
    public Boolean getFirst() {
        if(this.first == null){
            this.first = false;
        }
        return first;
    }

    public void setFirst(Boolean first) {
        this.first = first;
    }

    public Integer getChannelId() {
        return channelId;
    }

    public void setChannelId(Integer channelId) {
        this.channelId = channelId;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getIdInServer() {
        return idInServer;
    }

    public void setIdInServer(Integer idInServer) {
        this.idInServer = idInServer;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    @Override
    public String getLogoPath() {
        return logoPath;
    }

    public void setLogoPath(String logoPath) {
        this.logoPath = logoPath;
    }

    public String getLogoEtag() {
        return logoEtag;
    }

    public void setLogoEtag(String logoEtag) {
        this.logoEtag = logoEtag;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }

    public String getIconEtag() {
        return iconEtag;
    }

    public void setIconEtag(String iconEtag) {
        this.iconEtag = iconEtag;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    @Override
    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    @Override
    public String getUserIcon() {
        return userIcon;
    }

    public void setUserIcon(String userIcon) {
        this.userIcon = userIcon;
    }

    public Integer getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(Integer followersCount) {
        this.followersCount = followersCount;
    }

    /**
     * Same lazy pattern as the other counters: null is replaced by 0 and stored, so calling
     * setVideosCount(null) and then this getter yields 0.
     */
    public Integer getVideosCount() {
        if(this.videosCount == null){
            this.videosCount = 0;
        }
        return videosCount;
    }

    public void setVideosCount(Integer videosCount) {
        this.videosCount = videosCount;
    }

    public Integer getPhotosCount() {
        if(this.photosCount == null){
            this.photosCount = 0;
        }
        return photosCount;
    }

    public void setPhotosCount(Integer photosCount) {
        this.photosCount = photosCount;
    }

    public Integer getScenesCount() {
        if(this.scenesCount == null){
            this.scenesCount = 0;
        }
        return scenesCount;
    }

    public void setScenesCount(Integer scenesCount) {
        this.scenesCount = scenesCount;
    }

    public String getChannelCode() {
        return channelCode;
    }

    public void setChannelCode(String channelCode) {
        this.channelCode = channelCode;
    }

    /**
     * A null value counts as not followed; the false is written back so the field is non-null from
     * then on.
     */
    public Boolean getFollowed() {
        if(this.followed == null){
            this.followed = false;
        }
        return followed;
    }

    public void setFollowed(Boolean followed) {
        this.followed = followed;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    /**
     * Returns the live list itself, so changes made by the caller alter this object's rules.
     */
    public List<String> getRules() {
        return rules;
    }

    public void setRules(List<String> rules) {
        this.rules = rules;
    }

    public Boolean getSelected() {
        if(this.selected == null){
            this.selected = false;
        }
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    /**
     * For example a row saved without a kind loads as null, and this getter then returns and keeps
     * "video_upload".
     */
    public String getKind() {
        if(this.kind == null){
            this.kind= "video_upload";
        }
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public Boolean getFriendOnly() {
        if(this.friendOnly == null){
            this.friendOnly = false;
        }
        return friendOnly;
    }

    public void setFriendOnly(Boolean friendOnly) {
        this.friendOnly = friendOnly;
    }

    public Boolean getAdminAgree() {
        if(this.adminAgree == null){
            this.adminAgree = false;
        }
        return adminAgree;
    }

    public void setAdminAgree(Boolean adminAgree) {
        this.adminAgree = adminAgree;
    }


    public Boolean getEveryoneScan() {
        if (this.everyoneScan == null) {
            this.everyoneScan = false;
        }
        return everyoneScan;
    }

    public void setEveryoneScan(Boolean everyoneScan) {
        this.everyoneScan = everyoneScan;
    }

    public Integer getUserFollowState() {
        return userFollowState;
    }

    public void setUserFollowState(Integer userFollowState) {
        this.userFollowState = userFollowState;
    }

    public String getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    @Override
    public String getUserVip() {
        return userVip;
    }

    public void setUserVip(String userVip) {
        this.userVip = userVip;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

    public String getRecommendationKind() {
        return recommendationKind;
    }

    public void setRecommendationKind(String recommendationKind) {
        this.recommendationKind = recommendationKind;
    }

    public Integer getPostPoints() {
        return postPoints;
    }

    public void setPostPoints(Integer postPoints) {
        this.postPoints = postPoints;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    public Integer getWorksCount() {
        if (this.worksCount == null) {
            this.worksCount = 0;
        }
        return worksCount;
    }

    public void setWorksCount(Integer worksCount) {
        this.worksCount = worksCount;
    }

    public Integer getSubscribeCount() {
        if (this.subscribeCount == null) this.subscribeCount = 0;
        return subscribeCount;
    }

    public void setSubscribeCount(Integer subscribeCount) {
        this.subscribeCount = subscribeCount;
    }

    /**
     * Unlike the other counters this getter does not default, so callers must handle a possible
     * null.
     */
    public Integer getNewsCount() {
        return newsCount;
    }

    public void setNewsCount(Integer newsCount) {
        this.newsCount = newsCount;
    }

    public Boolean getH5() {
        if (this.h5 == null) this.h5 = false;
        return h5;
    }

    public void setH5(Boolean h5) {
        this.h5 = h5;
    }

    /**
     * Accessor pair named itemLogo that reads and writes itemLogoPath rather than a field of its
     * own.
     */
    public void setItemLogo(String itemLogo) {
        itemLogoPath = itemLogo;
    }

    public String getItemLogo() {
        return itemLogoPath;
    }

    /**
     * Public list without a default value, in memory only; it stays null until something assigns
     * it.
     */
    public List<User> contributeUsers;

    public List<User> getContributeUsers() {
        return contributeUsers;
    }

    public void setContributeUsers(List<User> contributeUsers) {
        this.contributeUsers = contributeUsers;
    }

    public int getNewAppliesCount() {
        return newAppliesCount;
    }

    public void setNewAppliesCount(int newAppliesCount) {
        this.newAppliesCount = newAppliesCount;
    }

    public TIMGroupReceiveMessageOpt getMessageOpt() {
        return messageOpt;
    }

    public void setMessageOpt(TIMGroupReceiveMessageOpt messageOpt) {
        this.messageOpt = messageOpt;
    }

    @Override
    public PostBar parse(JSONObject object) {
        return ApiClient.parsePostBar(object);
    }

    /**
     * Public in-memory field with no accessors; like itemLogoPath it is never stored in the table.
     */
    public String itemLogoETag;

}
