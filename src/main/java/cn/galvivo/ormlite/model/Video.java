/*
 * Stores a video or clip as a row in the video table, adding template, scene, media, upload and
 * author-status columns to what it extends from Slide. Alongside the columns it keeps unmapped
 * editing state: the material lists, the set of usable material codes, the re-upload flag and a
 * topic bean. Several getters turn a null into a default and write it back. As a result, an object
 * whose columns came back empty reports 0, false or "video" instead of null.
 */
package cn.galvivo.ormlite.model;

import cn.galvivo.bean.FollowAble;
import cn.galvivo.modules.topic.bean.TopicBaseBean;
import cn.galvivo.util.EmptyCheckUtil;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

@DatabaseTable(tableName = "video")
public class Video extends Slide implements FollowAble {
    private static final long serialVersionUID = -8240469393815306236L;

    @DatabaseField(columnName = "cats")
    private String cats;// 类别json数据

    @DatabaseField(columnName = "mold_id")
    private String moldId;// 正式模板Id

    @DatabaseField(columnName = "mold_drama_id")
    private String moldDramaId;// 片段Id

    @DatabaseField(columnName = "race")
    private String race;// work/video 分视频和片段

    @DatabaseField(columnName = "tags")
    private String tags;

    @DatabaseField(columnName = "config_path")
    private String configPath;//模板

    @DatabaseField(columnName = "config_etag")
    private String configEtag;

    @DatabaseField(columnName = "scenes")
    private String scenes;//场景

    @DatabaseField(columnName = "local_photos")
    private String localPhotos;//本地图片

    @DatabaseField(columnName = "cat_id")
    private String catId;// 类别ID

    @DatabaseField(columnName = "comment_recently")
    private String commentRecently;

    @DatabaseField(columnName = "local_song")
    private String localSong;// 本地音乐

    @DatabaseField(columnName = "duration")
    private Integer duration; // 保存视频时长

    /**
     * A new object starts with true, but getDenyReference reads a null as false, so storing null
     * here does not restore the new-object default.
     */
    @DatabaseField(columnName = "deny_reference")
    private Boolean denyReference = true;// 是否允许转发或者片段接龙

    @DatabaseField(columnName = "background_published")
    private Boolean backgroundPublished;// 片库自定义背景是否上传

    @DatabaseField(columnName = "scene_published")
    private Boolean scenePublished;// 片库自定义场景是否上传

    @DatabaseField(columnName = "self_background")
    private String selfBackground;// 片库自定义bacground本地路径

    @DatabaseField(columnName = "user_text")
    private String userText;// 用户输入的文字

    @DatabaseField(columnName = "follow_state")
    private Integer followState;

    @DatabaseField(columnName = "user_vip")
    private String userVip;

    @DatabaseField(columnName = "status_kind")
    private String statusKind;

    @DatabaseField(columnName = "status_user_id")
    private Integer statusUserId;

    @DatabaseField(columnName = "status_user_name")
    private String statusUserName;

    @DatabaseField(columnName = "status_user_icon")
    private String statusUserIcon;

    @DatabaseField(columnName = "status_user_gender")
    private String statusUserGender;

    @DatabaseField(columnName = "create_type")
    private Integer createType;

    @DatabaseField(columnName = "upload_to_studio")
    private Boolean uploadToStudio = false;// 视频是否已经上传到studio

    /**
     * Starts true, but getScreened returns the raw Boolean, so a null passed to setScreened
     * reaches callers unchanged.
     */
    @DatabaseField(columnName = "screened")
    private Boolean screened = true;// 视频是否审核通过

    @DatabaseField(columnName = "released_at")
    private Date releasedAt;

    @DatabaseField(columnName = "studio_id")
    private Integer studioId;

    @DatabaseField(columnName = "work_id")
    private String workId;

    // 发布的片段是哪些原始素材
    private List<Material> selfMaterials = new ArrayList<>();

    // 参考的片段是哪些原始素材
    private List<Material> referMaterials = new ArrayList<>();

    // 可编辑素材
    private Set<String> useableMaterialCodeSet;

    // 是否需要重新上传
    private boolean needReUpload = false;

    private TopicBaseBean mTopicBaseBean;

    public Boolean getScreened() {
        return screened;
    }

    public void setScreened(Boolean screened) {
        this.screened = screened;
    }

    /**
     * For FollowAble, a null follow state becomes 0 and is stored.
     */
    @Override
    public Integer getFollowState() {
        if (followState == null) {
            followState = 0;
        }
        return followState;
    }

    @Override
    public void setFollowState(Integer followState) {
        this.followState = followState;
    }

    @Override
    public String getUserVip() {
        return userVip;
    }

    @Override
    public void setUserVip(String userVip) {
        this.userVip = userVip;
    }


    public String getUserText() {
        return userText;
    }

    public void setUserText(String userText) {
        this.userText = userText;
    }

    /**
     * A null duration reads as 0 and is stored, so callers can unbox the result directly.
     */
    public Integer getDuration() {
        if (duration == null) {
            duration = 0;
        }
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    /**
     * The field has no initializer, so on a new object this first read turns null into false and
     * stores it.
     */
    public Boolean getBackgroundPublished() {
        if (backgroundPublished == null) {
            backgroundPublished = false;
        }
        return backgroundPublished;
    }

    public void setBackgroundPublished(Boolean backgroundPublished) {
        this.backgroundPublished = backgroundPublished;
    }

    public String getSelfBackground() {
        return selfBackground;
    }

    public void setSelfBackground(String selfBackground) {
        this.selfBackground = selfBackground;
    }

    /**
     * The race value separates work from video, as the field note says; when it is null, the
     * getter assumes "video" and stores it.
     */
    @Override
    public String getRace() {
        if (race == null) {
            race = "video";
        }
        return race;
    }

    @Override
    public void setRace(String race) {
        this.race = race;
    }

    public String getLocalSong() {
        return localSong;
    }

    public void setLocalSong(String localSong) {
        this.localSong = localSong;
    }

    public String getCats() {
        return cats;
    }

    public void setCats(String cats) {
        this.cats = cats;
    }

    public String getLocalPhotos() {
        return localPhotos;
    }

    public void setLocalPhotos(String localPhotos) {
        this.localPhotos = localPhotos;
    }

    @Override
    public String getCatId() {
        return catId;
    }

    @Override
    public void setCatId(String catId) {
        this.catId = catId;
    }

    /**
     * Here the null fallback is false, unlike the field's initial true. For example,
     * setDenyReference(null) followed by this getter yields false and stores it.
     */
    public Boolean getDenyReference() {
        if (denyReference == null) {
            denyReference = false;
        }
        return denyReference;
    }

    public void setDenyReference(Boolean denyReference) {
        this.denyReference = denyReference;
    }

    public String getScenes() {
        return scenes;
    }

    public void setScenes(String scenes) {
        this.scenes = scenes;
    }

    public String getConfigPath() {
        return configPath;
    }

    public void setConfigPath(String configPath) {
        this.configPath = configPath;
    }

    public String getConfigEtag() {
        return configEtag;
    }

    public void setConfigEtag(String configEtag) {
        this.configEtag = configEtag;
    }

    public String getTags() {
        return tags;
    }

    public void setTags(String tags) {
        this.tags = tags;
    }


    /**
     * Returns the stored list itself, so a caller's additions change this object. The list starts
     * as an empty ArrayList, but the setter can replace it with null.
     */
    public List<Material> getSelfMaterials() {
        return selfMaterials;
    }

    public void setSelfMaterials(List<Material> selfMaterials) {
        this.selfMaterials = selfMaterials;
    }

    /**
     * The same sharing rule as getSelfMaterials applies to the materials of referenced clips.
     */
    public List<Material> getReferMaterials() {
        return referMaterials;
    }

    public void setReferMaterials(List<Material> referMaterials) {
        this.referMaterials = referMaterials;
    }

    /**
     * Returns the stored set, but replaces it with a new HashSet whenever
     * EmptyCheckUtil.isEmptyCollection reports it empty. Callers add codes straight into the
     * returned set. Because an empty set passed to the setter is swapped out on the next read,
     * later changes to the caller's own set are not seen here.
     */
    public Set<String> getUseableMaterialCodeSet() {
        if (EmptyCheckUtil.isEmptyCollection(useableMaterialCodeSet)) {
            useableMaterialCodeSet = new HashSet<>();
        }
        return useableMaterialCodeSet;
    }

    public void setUseableMaterialCodeSet(Set<String> useableMaterialCodeSet) {
        this.useableMaterialCodeSet = useableMaterialCodeSet;
    }

    /**
     * Plain in-memory flag with no column, so it resets to false on any object built from a table
     * row.
     */
    public boolean isNeedReUpload() {
        return needReUpload;
    }

    public void setNeedReUpload(boolean needReUpload) {
        this.needReUpload = needReUpload;
    }


    public TopicBaseBean getTopicBaseBean() {
        return mTopicBaseBean;
    }

    public void setTopicBaseBean(TopicBaseBean topicBaseBean) {
        this.mTopicBaseBean = topicBaseBean;
    }

    public String getWorkId() {
        return workId;
    }

    public void setWorkId(String workId) {
        this.workId = workId;
    }
}
