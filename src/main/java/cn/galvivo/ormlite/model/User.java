/*
 * Represents a user both as an ORMLite row in the user table and as a JSON-parsed, serializable
 * bean used for lists and follow state. Only fields carrying @DatabaseField map to columns; the
 * rest, such as follow state, rank, photos and the public profile fields, exist only on the
 * in-memory object. parse fills a subset of fields from a server JSON object. Several getters
 * replace a null with a default and store it, so reading them also changes the object.
 */
package cn.galvivo.ormlite.model;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.DigestBanner;
import cn.galvivo.bean.FollowAble;
import cn.galvivo.bean.Level;
import cn.galvivo.modules.main.ui.views.MineHeaderView;
import cn.galvivo.net.ApiClient;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ui.view.v4.ListItem;
import cn.galvivo.util.EmptyCheckUtil;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@DatabaseTable(tableName = "user")
public class User implements FollowAble, ListItem, Serializable {
    private static final long serialVersionUID = -2716013036753942701L;

    /**
     * Local primary key that the database generates on insert. parse never sets it, so it stays
     * null until the row is saved, and it is distinct from the server-side idInServer.
     */
    @DatabaseField(columnName = "id", canBeNull = false, unique = true, generatedId = true)
    private Integer id;

    /**
     * 服务器统一ID
     */
    @DatabaseField(columnName = "id_in_server", canBeNull = false, index = true)
    private Integer idInServer;

    @DatabaseField(columnName = "who_id")
    private Integer whoId;

    @DatabaseField(columnName = "name")
    private String name;

    @DatabaseField(columnName = "icon")
    private String icon;

    @DatabaseField(columnName = "open_id")
    private String openId;

    @DatabaseField(columnName = "vip")
    private String vip;

    /**
     * Public and not annotated, so it is not stored in the user table. parse fills it through
     * ApiClient.parseLevel only when the JSON has a level key.
     */
    public Level level;

    private String rank;

    @DatabaseField(columnName = "sign")
    private String sign;

    /**
     * Starts as an empty string rather than null, and parse keeps this value when the JSON has no
     * location key.
     */
    @DatabaseField(columnName = "address")
    private String address = "";

    @DatabaseField(columnName = "age")
    private String age;

    @DatabaseField(columnName = "gender")
    private String gender;

    @DatabaseField(columnName = "interest")
    private String interest;

    @DatabaseField(columnName = "logo_path")
    private String logoPath;

    @DatabaseField(columnName = "platform")
    private String platform;

    @DatabaseField(columnName = "logo_etag")
    private String logoEtag;

    @DatabaseField(columnName = "im_id")
    private String imId;

    @DatabaseField(columnName = "im_pwd")
    private String imPwd;

    @DatabaseField(columnName = "user_type")
    private Integer userType;

    @DatabaseField(columnName = "atk")
    private String atk;

    @DatabaseField(columnName = "fav_count")
    private Integer favCount;

    @DatabaseField(columnName = " videos_count")
    private Integer videosCount;

    @DatabaseField(columnName = "scenes_count")
    private Integer scenesCount;

    @DatabaseField(columnName = "albums_count")
    private Integer albumsCount;

    @DatabaseField(columnName = "followings_count")
    private Integer followingsCount;

    @DatabaseField(columnName = "like_videos_count")
    private Integer likeVideosCount;

    @DatabaseField(columnName = "play_count")
    private Integer playCount;

    @DatabaseField(columnName = "like_count")
    private Integer likeCount;

    @DatabaseField(columnName = "followers_count")
    private Integer followersCount;

    @DatabaseField(columnName = "medals")
    private String medals;

    /**
     * Not a database column, so a row read back from the table has no follow state until one is
     * set; getFollowState reads that null as 0.
     */
    private Integer followState;

    private Integer inviteState;

    @DatabaseField(columnName = "followed_at")
    private Date followedAt;

    private Integer rankNum;

    private Date applyDate;

    @DatabaseField(columnName = "vip_remaining")
    private Integer vipRemaining;

    @DatabaseField(columnName = "privileges")
    private String privileges;

    private List<Photo> photos;

    private String seq;

    // 钻石数
    private String send_diamond_count;
    public String receive_diamond_count;

    // cm数
    private String receive_cm_count;

    // 是否被选择
    private Boolean selected = false;

    private Date visitTime;// 访卡时间

    private boolean isDefaultSign;

    public String getIntimacy() {
        return intimacy;
    }

    public void setIntimacy(String intimacy) {
        this.intimacy = intimacy;
    }

    private String intimacy;

    public String getPlatform() {
        return platform;
    }

    public void setPlatform(String platform) {
        this.platform = platform;
    }

    public String getIntegralTime() {
        return integralTime;
    }

    public void setIntegralTime(String integralTime) {
        this.integralTime = integralTime;
    }

    public String getIntegral() {
        return integral;
    }

    public void setIntegral(String integral) {
        this.integral = integral;
    }

    private String integralTime;
    private String integral;

    // 电话
    private String phoneNumber;

    /**
     * Turns a null signature into an empty string and stores it, so callers can use the result
     * without a null check.
     */
    public String getSign() {
        if (sign == null) {
            sign = "";
        }
        return sign;
    }

    public void setSign(String sign) {
        this.sign = sign;
    }

    /**
     * Same null-to-empty rule as getSign. The field starts as an empty string, so this only
     * matters after setAddress(null).
     */
    public String getAddress() {
        if (address == null) {
            address = "";
        }
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getInfo() {
        return info;
    }

    public void setInfo(String info) {
        this.info = info;
    }

    private String info;

    private String recommendation;
    public String getRecommendation() {
        return recommendation;
    }

    public void setRecommendation(String recommendation) {
        this.recommendation = recommendation;
    }

    public Integer getInviteState() {
        return inviteState;
    }

    public void setInviteState(Integer inviteState) {
        this.inviteState = inviteState;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getIcon() {
        return icon;
    }

    public void setIcon(String icon) {
        this.icon = icon;
    }

    public Integer getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(Integer followersCount) {
        this.followersCount = followersCount;
    }

    public Integer getLikeCount() {
        return likeCount;
    }

    public void setLikeCount(Integer likeCount) {
        this.likeCount = likeCount;
    }

    public Integer getPlayCount() {
        return playCount;
    }

    public void setPlayCount(Integer like_count) {
        this.playCount = like_count;
    }

    public Integer getFollowingsCount() {
        return followingsCount;
    }

    public void setFollowingsCount(Integer followingsCount) {
        this.followingsCount = followingsCount;
    }

    public Integer getVideosCount() {
        return videosCount;
    }

    public void setVideosCount(Integer videosCount) {
        this.videosCount = videosCount;
    }

    public Integer getScenesCount() {
        return scenesCount;
    }

    public void setScenesCount(Integer scenesCount) {
        this.scenesCount = scenesCount;
    }

    public Integer getIdInServer() {
        return idInServer;
    }

    public void setIdInServer(Integer idInServer) {
        this.idInServer = idInServer;
    }

    public String getOpenId() {
        return openId;
    }

    public void setOpenId(String openId) {
        this.openId = openId;
    }

    public String getAtk() {
        return atk;
    }

    public void setAtk(String atk) {
        this.atk = atk;
    }

    public String getGender() {
        return gender;
    }

    public void setGender(String gender) {
        this.gender = gender;
    }

    /**
     * For FollowAble, a null becomes 0 and is stored, so a user never given a follow state reads
     * as 0.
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

    public String getSeq() {
        return seq;
    }

    public void setSeq(String seq) {
        this.seq = seq;
    }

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

    public String getAge() {
        return age;
    }

    public void setAge(String age) {
        this.age = age;
    }

    /**
     * FollowAble asks for the user's id. The value returned is the server id that parse reads from
     * the id key, not the locally generated primary key.
     */
    @Override
    public Integer getUserId() {
        return idInServer;
    }

    /**
     * A null selection reads as false and is written back.
     */
    public Boolean getSelected() {
        if (selected == null) {
            selected = false;
        }
        return selected;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public String getRank() {
        return rank;
    }

    public void setRank(String rank) {
        this.rank = rank;
    }

    /**
     * Normalizes the stored value in place. A null becomes "0"; any other value is trimmed, and if
     * EmptyCheckUtil.isBlankText then reports it blank, it is also set to "0". For example, " 2 "
     * is stored and returned as "2".
     */
    public String getVip() {
        if (vip == null) {
            vip = "0";
        } else {
            vip = vip.trim();
            if (EmptyCheckUtil.isBlankText(vip)) {
                vip = "0";
            }
        }
        return vip;
    }

    public void setVip(String vip) {
        this.vip = vip;
    }

    public Level getLevel() {
        return level;
    }

    public void setLevel(Level level) {
        this.level = level;
    }

    public Date getVisitTime() {
        return visitTime;
    }

    public void setVisitTime(Date visitTime) {
        this.visitTime = visitTime;
    }

    public boolean isDefaultSign() {
        return isDefaultSign;
    }

    public void setIsDefaultSign(boolean isDefaultSign) {
        this.isDefaultSign = isDefaultSign;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    /**
     * rankNum has no column, so it is null unless set; that null is read as 0 and stored.
     */
    public Integer getRankNum() {
        if (rankNum == null) {
            rankNum = 0;
        }
        return rankNum;
    }

    public void setRankNum(Integer rankNum) {
        this.rankNum = rankNum;
    }

    /**
     * The post-apply time accessors read and write the applyDate field.
     */
    public void setPostApplyTime(Date applyDate) {
        this.applyDate = applyDate;
    }

    public Date getPostApplyTime() {
        return applyDate;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public void setPhotos(List<Photo> photos) {
        this.photos = photos;
    }

    /**
     * This getter and setDiamondCount both work on send_diamond_count, despite their different
     * names.
     */
    public String getSendDiamodCount() {
        return send_diamond_count;
    }

    public void setDiamondCount(String send_diamond_count) {
        this.send_diamond_count = send_diamond_count;
    }

    /**
     * The cm accessors work on receive_cm_count.
     */
    public String getCmCount() {
        return receive_cm_count;
    }

    public void setCmCount(String receive_cm_count) {
        this.receive_cm_count = receive_cm_count;
    }

    public String curLevel;
    public int host_level;
    public String level_head_img_url;
    public String level_top_img_url;
    public int crown;
    public String desc_text;
    public boolean inBlackList;
    public int beans_count;//钻石
    /**
     * Being transient keeps both route objects out of Java serialization of this Serializable
     * user, so they are null on a copy that is read back.
     */
    public transient JSONObject beans_route;//钻石本地化路由
    public transient JSONObject sign_route;//签名本地化路由
    public UserConfig userConfig;
    public PopularInfo popular;
    public int live_manager;//直播间管理员
    public boolean has_signed;//签到
    public boolean live_mute;//是否被禁播
    public boolean bindPhone;//是否绑定手机
    public String wealth_level_bg_url;//财富等级背景图
    public String wealth_level_icon;//等级背景
    public String wealth_level_icon_live;//等级背景图(直播间外)
    public int new_user_total_task;//新手任务总数量
    public int new_user_task_done;//新手已完成任务数量
    public String task_url;//新手任务链接地址
    public boolean need_bind_phone;//是否弹出绑定手机框
    public String summary;
    public String pendant_path;

    /**
     * Serializable holder for the grid items, list items and banners attached to a user. parse
     * leaves it unset.
     */
    public static class UserConfig implements BaseBean, Serializable {
        public List<MineHeaderView.MineItem> gridItems;
        public List<MineHeaderView.MineItem> listItems;
        public List<DigestBanner> banners;
    }

    public static class PopularInfo implements Serializable {
        public boolean show;
        public String count;
        public String desc;
    }

    /**
     * Copies server JSON fields onto this object. Most fields are assigned from their key on every
     * call. Level, address and intimacy change only when their key exists, so earlier values
     * survive for those three. The key mapping is not one-to-one by name: id goes to idInServer,
     * age_zone to age, signature to sign, and bind_telephone to bindPhone.
     */
    public void parse(JSONObject json) {
        this.idInServer = JsonFieldUtils.getInteger(json, "id");
        this.name = JsonFieldUtils.getString(json, "name");
        this.icon = JsonFieldUtils.getString(json, "icon");
        this.vip = JsonFieldUtils.getString(json, "vip");
        this.followState = JsonFieldUtils.getInteger(json, "follow_state");
        if (json.has("level")) {
            // A level value that is not a valid object is printed and skipped. Because the
            // exception is caught here, the rest of the fields are still parsed.
            try {
                this.level = ApiClient.parseLevel(json.getJSONObject("level"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (json.has("location")) {
            this.address = JsonFieldUtils.getString(json, "location");
        }
        this.age = JsonFieldUtils.getString(json, "age_zone");
        this.gender = JsonFieldUtils.getString(json, "gender");
        this.crown = JsonFieldUtils.getInteger(json, "crown");
        if (json.has("intimacy")) {
            this.intimacy = JsonFieldUtils.getString(json, "intimacy");
        }
        this.sign = JsonFieldUtils.getString(json, "signature");
        this.followersCount = JsonFieldUtils.getInteger(json, "followers_count");
        this.playCount = JsonFieldUtils.getInteger(json, "play_count");
        this.followingsCount = JsonFieldUtils.getInteger(json, "followings_count");
        this.bindPhone = JsonFieldUtils.getBoolean(json, "bind_telephone");
        this.summary = JsonFieldUtils.getString(json, "summary");
        this.pendant_path = JsonFieldUtils.getString(json, "pendant_path");
    }
}
