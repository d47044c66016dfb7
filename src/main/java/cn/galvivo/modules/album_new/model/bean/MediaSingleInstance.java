/*
 * Holds, in one enum constant, the process-wide state of a video-creation session. This covers the
 * media library lists, the media the user picked, the chosen template, subtitle style, font,
 * color, music and MV choices, the output size and bit rate, and the resulting draft or video.
 * Callers read and write the public fields directly, and nothing here locks them. clearCache
 * resets the per-session fields. It leaves bitRate, isHD, hardware, the cloud codes, soundBeanList
 * and needOpenDirectoryOfPhotoAndVideo as they are, so those carry over into the next session.
 */
package cn.galvivo.modules.album_new.model.bean;

import cn.galvivo.bean.MusicNetBeanResponse;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.ormlite.model.Draft;
import cn.galvivo.ormlite.model.Video;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public enum MediaSingleInstance {

    /**
     * The sole constant, created once when the enum is initialized, so every caller shares the
     * same fields.
     */
    INSTANCE;

    public boolean needOpenDirectoryOfPhotoAndVideo = true;

    /**
     * Both media lists start null, and clearCache sets them back to null, so readers must handle
     * null.
     */
    public Map<String, List<MediaInfo>> mediaInfoMapByBucket = null;
    public List<MediaInfo> mediaListByDateDesc = null;

    /**
     * 1 * 1000 * 1000 is 1,000,000; clearCache does not reset it, so a changed value stays for
     * later sessions.
     */
    public int bitRate = 1 * 1000 * 1000;
    public SubTitleEffectBody.SubTitleEffectItem style_data;
    //  模板item的状态
    public TemplateListBody.TemplateItem template_data;
    public ShortFilmTemplateListBean.ShortFilmTemplateItemBean mv_data;
    public SubTitleTypeFaceBody.SubTitleTypeFace font_data;
    public SubTitleColorBody.SubTitleColor  color_data;
    // 已选择的MediaInfo map缓存
    public Map<String, List<MediaInfo>> selectedMediaMap = null;
    public List<MediaInfo> selectMediaList = null;
    // 颜色云code
    public String colorCloudCode;
    // 字体云code
    public String fontCloudCode;
    // 特效云Code
    public String textEffectCloudCode;
    // 颜色的style id
    public String colorId;
    public String fontId;
    // 特效的style id
    public String textEffectId;
    // 模板云Code
    public String templateCouldCode;
    public String templateId;
    public String templateKey;
    // 影片分辨率是否选择高清
    public boolean isHD;
    public String studioTitle;
    public List<MusicBean> musicBeanList;
    public String templateMusicPath;
    public JSONObject templateJsonObject;
    public JSONObject textConfigJsonObject;
    public Video createdVideo;
    public Draft draft;
    public List<SoundBean> soundBeanList;
    // 视频宽度（像素）
    public int createWidthPixel = 600;
    // 视频高度（像素）
    public int createHeightPixel = 800;
    // 模板音乐时长
    public int duration;
    public boolean isToNewAlbum;
    public int numUID;
    public boolean videoOpen;
    public boolean hardware = true;

    public int profile_type;
    public MusicNetBeanResponse.MusicBean mvMusicBean;
    public String mvTemplateId;
    public boolean isMvMusic;
    public String mvTemplatePath;
    public String mvTemplateCloudCode;
    // 文字风格
    public int videoTextStyleId;
    public boolean mvNotAvalible;
    // 前缀 默认""
    public String prefix = "";
    public String mvAlertMsg;
    public String mv_id;

    /**
     * Same as clearCache(true), so prefix is also reset to the empty string.
     */
    public void clearCache() {
        this.clearCache(true);
    }

    /**
     * Pass false to keep the current prefix; every other listed field returns to its starting
     * value.
     */
    public void clearCache(boolean clearPrefix) {
        mediaInfoMapByBucket = null;
        mediaListByDateDesc = null;
        // Fresh empty collections rather than null, so callers can add to the selection right
        // after a reset.
        selectedMediaMap = new HashMap<>();
        selectMediaList = new ArrayList<>();
        studioTitle = null;
        musicBeanList = null;
        draft = null;
        createdVideo = null;
        templateMusicPath = null;
        templateId = null;
        textEffectId = null;
        fontId = null;
        colorId = null;
        templateKey = null;
        videoOpen = false;
        duration = 0;
        templateJsonObject = null;
        textConfigJsonObject = null;
        numUID = 0;
        createWidthPixel = 600;
        createHeightPixel = 800;
        profile_type = 0;
        mvMusicBean = null;
        mvTemplateId = null;
        mvTemplatePath = null;
        mvTemplateCloudCode = null;
        isMvMusic = false;
        videoTextStyleId = 0;
        mvTemplatePath = null;

        template_data = null;
        style_data = null;
        font_data = null;
        color_data = null;
        mv_data = null;
        if (clearPrefix) {
            prefix = "";
        }
    }
}
