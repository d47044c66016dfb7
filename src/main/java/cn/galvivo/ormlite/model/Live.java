/*
 * Describes one live room and fills itself from a JSON object in parse, reading each key through
 * JsonFieldUtils helpers or org.json opt methods and building the nested anchor user, activity
 * tags, streaming parameters and animal entry. Getters required by PostFeed, ShowFeed and
 * SlideItem return the name and logo path, and read icon, vip and name from the anchor, giving
 * null when there is none. The selected flag is local state that parse never sets. Several parts
 * are read only when their key exists, so parsing twice into one object can leave values from the
 * first response.
 */
package cn.galvivo.ormlite.model;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.bean.PostFeed;
import cn.galvivo.bean.ShowFeed;
import cn.galvivo.modules.qiniu.livertc.model.net.QNLiveParam;
import cn.galvivo.net.ApiClient;
import cn.galvivo.net.retrofit.JsonUtils;
import cn.galvivo.ormlite.JsonFieldUtils;
import cn.galvivo.ui.view.v4.SlideAdapter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Live implements PostFeed, ShowFeed, SlideAdapter.SlideItem, Serializable {
    public static final String KIND_PUBLIC = "public";
    public static final String KIND_PRIVATE = "private";
    public String name;
    public String kind;
    /**
     * Boxed so a null can be set through setSelected; getSelected turns that back into false.
     */
    private Boolean selected = false;
    public boolean living;
    public String logo_path;
    public String logo_etag;
    public String share_url;
    public String cm_url;
    public String json_barrage_url;
    private String playbackURL;
    public String activity_name;
    public String watchCount;//看过人数
    public String desc;
    public Integer memberCount;//直播观看人数
    public Integer room_id;
    public User anchor;
    public String manager_url;
    public String pendant_path;//直播头像上面的挂件底部显示内容
    public List<String> user_tags;
    public int start_at;
    public List<LivePublishTag> live_activities;
    public boolean wx_quan_share;
    /**
     * These defaults hold when the JSON omits the keys, because parse overwrites passport_status
     * and passport_text only if present.
     */
    public int passport_status = 2;
    public String passport_text = "ok";//审核相关文字说明
    public boolean need_bind_phone;//是否需要绑定手机号
    public String user_name_color;//用户名字颜色
    public int wealth_level;//财富等级
    public boolean use_qiniu_beauty;
    public int hour_rank;//小时榜排行
    public boolean success;
    public boolean record;
    public String error_msg;
    public LiveAnimal live_animal;
    public QNLiveParam live_param;

    public int getPassport_status() {
        return passport_status;
    }

    public void setPassport_status(int passport_status) {
        this.passport_status = passport_status;
    }

    public String getPassport_text() {
        return passport_text;
    }

    public void setPassport_text(String passport_text) {
        this.passport_text = passport_text;
    }

    public String getActivity_name() {
        return activity_name;
    }

    public void setActivity_name(String activity_name) {
        this.activity_name = activity_name;
    }

    /**
     * Activity tag entry filled by JsonUtils.fromJsonObject from each live_activities element in
     * parse.
     */
    public static class LivePublishTag implements BaseBean {
        public String activity_kind;
        public String activity_name;
        public String activity_text;
    }

    public String getWatchCount() {
        return watchCount;
    }

    public String getPlaybackURL() {
        return playbackURL;
    }

    public String getShareUrl() {
        return share_url;
    }

    /**
     * No sequence value exists for a live room; callers of getSeq always get null.
     */
    @Override
    public String getSeq() {
        return null;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Boolean getSelected() {
        // A null set earlier is replaced by false and kept, so the returned value can be unboxed
        // directly.
        if (null == selected) {
            selected = false;
        }
        return selected;
    }

    @Override
    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getLogoPath() {
        return logo_path;
    }

    /**
     * Anchor details come from the user parsed out of the anchor key; with no anchor this and the
     * two getters below return null.
     */
    @Override
    public String getUserIcon() {
        if (null != anchor) {
            return anchor.getIcon();
        } else {
            return null;
        }
    }

    @Override
    public String getUserVip() {
        if (null != anchor) {
            return anchor.getVip();
        } else {
            return null;
        }
    }

    @Override
    public String getUserName() {
        if (null != anchor) {
            return anchor.getName();
        } else {
            return null;
        }
    }

    public void setLogoPath(String logoPath) {
        this.logo_path = logoPath;
    }

    public String getLogoEtag() {
        return logo_etag;
    }

    public void setLogoEtag(String logoEtag) {
        this.logo_etag = logoEtag;
    }

    public String getKind() {
        return kind;
    }

    public void setKind(String kind) {
        this.kind = kind;
    }

    public Integer getMemberCount() {
        return memberCount;
    }

    /**
     * A missing room id reads as 0, so callers can treat the result as a plain int.
     */
    public Integer getRoom_id() {
        if (room_id == null) {
            return 0;
        }
        return room_id;
    }

    public void setRoom_id(Integer room_id) {
        this.room_id = room_id;
    }

    /**
     * Fills this object from a JSON object. Most fields are assigned on every call, from
     * JsonFieldUtils helpers or org.json opt methods; anchor, live_activities, user_tags, the
     * passport fields, live_param and live_animal are touched only when their key is present
     * (user_tags only when also non-empty), so on a reused object they keep older values.
     */
    public void parse(JSONObject raw) {

        this.room_id = JsonFieldUtils.getInteger(raw, "room_id");

        this.living = JsonFieldUtils.getBoolean(raw, "living");

        this.logo_path = JsonFieldUtils.getString(raw, "logo_path");
        this.logo_etag = JsonFieldUtils.getString(raw, "logo_etag");
        this.name = JsonFieldUtils.getString(raw, "name");
        this.kind = JsonFieldUtils.getString(raw, "kind");

        this.memberCount = JsonFieldUtils.getInteger(raw, "member_count");
        this.watchCount = JsonFieldUtils.getString(raw, "watched_count");
        this.playbackURL = JsonFieldUtils.getString(raw, "playback_url");
        this.share_url = JsonFieldUtils.getString(raw, "share_url");
        this.cm_url = JsonFieldUtils.getString(raw, "cm_url");
        this.json_barrage_url = JsonFieldUtils.getString(raw, "json_barrage_url");

        this.start_at = JsonFieldUtils.getInteger(raw, "start_at");

        // The flag arrives as a number; only 1 means true, so 0 or 2 both give false.
        this.need_bind_phone = 1 == JsonFieldUtils.getInteger(raw, "need_bind_phone");

        // optString yields an empty string when user_name_color is missing, and optInt below
        // yields 0 for a missing wealth level or rank.
        this.user_name_color = raw.optString("user_name_color");


        this.wealth_level = raw.optInt("wealth_level");
        this.hour_rank = raw.optInt("hour_rank");

        // A present anchor that is not a JSON object throws JSONException, which is printed and
        // leaves anchor unchanged.
        if (raw.has("anchor")) {
            try {
                JSONObject anchoJson = raw.getJSONObject("anchor");
                this.anchor = ApiClient.parseUser(anchoJson, null, null);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        this.desc = JsonFieldUtils.getString(raw, "desc");

        // A new list replaces the old one whenever the array exists; an element that is not an
        // object is printed and skipped, so an array of three entries with one number among them
        // yields two tags.
        JSONArray liveActivities = raw.optJSONArray("live_activities");
        if (liveActivities != null) {
            this.live_activities = new ArrayList<LivePublishTag>();
            for (int i = 0; i < liveActivities.length(); i++) {
                try {
                    JSONObject liveActivityJson = liveActivities.getJSONObject(i);
                    LivePublishTag liveActivityTag = JsonUtils.fromJsonObject(liveActivityJson, LivePublishTag.class);
                    this.live_activities.add(liveActivityTag);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        this.manager_url = JsonFieldUtils.getString(raw, "manager_url");

        this.pendant_path = JsonFieldUtils.getString(raw, "pendant_path");

        // An absent or empty user_tags array leaves the previous list, null on a fresh object,
        // instead of setting an empty one.
        final JSONArray userTags = raw.optJSONArray("user_tags");
        if (null != userTags && userTags.length() > 0) {
            user_tags = new ArrayList<>();
            for (int i = 0; i < userTags.length(); i++) {
                this.user_tags.add(userTags.optString(i));
            }
        }
        // optBoolean gives false when wx_quan_share is missing.
        this.wx_quan_share = raw.optBoolean("wx_quan_share");
        if (raw.has("passport_status")) {
            this.passport_status = raw.optInt("passport_status");
        }
        if (raw.has("passport_text")) {
            this.passport_text = raw.optString("passport_text");
        }

        // Streaming parameters are copied key by key into a new QNLiveParam; a missing number
        // becomes 0, HWCodecEnable false and the strings empty.
        if (raw.has("live_param")) {
            JSONObject paramObject = raw.optJSONObject("live_param");
            if (paramObject != null) {
                this.live_param = new QNLiveParam();
                this.live_param.videoWidth = paramObject.optInt("videoWidth");
                this.live_param.videoHeight = paramObject.optInt("videoHeight");
                this.live_param.videoBitRate = paramObject.optInt("videoBitRate");
                this.live_param.audioBitRate = paramObject.optInt("audioBitRate");
                this.live_param.fps = paramObject.optInt("fps");
                this.live_param.minBitRate = paramObject.optInt("minBitRate");
                this.live_param.maxBitRate = paramObject.optInt("maxBitRate");

                this.live_param.HWCodecEnable = paramObject.optBoolean("HWCodecEnable");

                this.live_param.roomToken = paramObject.optString("roomToken");
                this.live_param.livePublishUrl = paramObject.optString("livePublishUrl");

            }
        }

        // Same pattern for the animal entry: built only when live_animal is an object, with
        // missing keys defaulting to empty strings and 0.
        if (raw.has("live_animal")) {
            JSONObject liveAnimal = raw.optJSONObject("live_animal");
            if (liveAnimal != null) {
                this.live_animal = new LiveAnimal();
                this.live_animal.icon_url = liveAnimal.optString("icon_url");
                this.live_animal.progress = liveAnimal.optInt("progress");
                this.live_animal.h5_url = liveAnimal.optString("h5_url");
            }
        }

    }

    /**
     * Nested entry filled field by field in parse from the live_animal object.
     */
    public static class LiveAnimal implements BaseBean {
        public String icon_url;
        public int progress;
        public String h5_url;
    }
}
