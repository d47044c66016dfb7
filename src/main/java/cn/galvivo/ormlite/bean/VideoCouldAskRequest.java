/*
 * Request bean describing a video job: template, the user's clips and audio tracks, lyric paths
 * and an hd flag, plus device and app details. The device fields are filled from Build, AppConfig
 * and AppInfoUtil each time an instance is created, so callers only set the job fields. The nested
 * beans are plain field holders with no logic.
 */
package cn.galvivo.ormlite.bean;

import android.os.Build;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.consts.AppConfig;
import cn.galvivo.util.AppInfoUtil;

import java.util.List;

public class VideoCouldAskRequest implements BaseBean {
    public Template template_data;
    /**
     * Taken from AppConfig.sessionPort when the object is built.
     */
    public int render_version = AppConfig.sessionPort;
    public String name = Build.MANUFACTURER;
    public String device_type = Build.MODEL;
    /**
     * Concatenated without a separator, so a release of 10 gives android10.
     */
    public String os = "android" + Build.VERSION.RELEASE;
    public String app_version = AppInfoUtil.getVersionName();
    public String template_id;
    public int mp4_duration;
    /**
     * Holds the clip list and audio list; original_sound stays false unless the caller sets it.
     */
    public UserData user_data;
    public String krc_path;
    public String lrc_path;

    public int hd;

    public static class Template implements BaseBean {
        public String template_id;
    }

    public static class UserData implements BaseBean {
        public boolean original_sound = false;
        public List<Source> segments;
        public List<Audio> audios;
    }

    /**
     * One user clip: media location and identity (localPath, path, id, etag), its trim window and
     * size details, filter and transition, and a separate convertPath and convertEtag pair
     * alongside the isConvert and isCrop flags.
     */
    public static class Source implements BaseBean {
        public String type;
        public String etag;
        public String localPath;
        public String id;
        public String path;
        public float start; //段视频开始
        public float end; //个体段视频结束时间
        public float length;
        public float duration; //个体段视频原始长度
        public float beforeStart; // 上次剪辑操作开始时间
        public float beforeEnd;   // 上次剪辑操作结束时间
        public int width_pixel;
        public int height_pixel;
        public int bit_rate;
        public int size;
        public String filter; //滤镜
        public String transition; //转场
        public String convertPath;
        public String text;
        public boolean isConvert; //是否需要转码
        public boolean isCrop;
        public String convertEtag;
    }

    /**
     * One audio track; shares the trim and conversion fields with Source and adds name, artist and
     * a free-form audio_type string.
     */
    public static class Audio implements BaseBean {
        public String type;
        public String etag;
        public String localPath;
        public String url;
        public String path;
        public String name;
        public String artist;
        public int bit_rate;
        public int size;
        public float start; // 开始
        public float end; // 结束
        public float length; // 长度
        public float beforeStart;
        public float beforeEnd;
        public boolean isConvert; //是否需要转码
        public String convertPath;
        public String convertEtag;
        public String audio_type;

    }

}
