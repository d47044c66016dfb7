/*
 * Describes a cloud video render task: its output size, its config, logo and mp4 files with their
 * etags, and a kind. The nested classes model the task report. DetailConfig holds a param typed as
 * the empty ConfigParam base, so either the album variant or the film variant of the user's
 * creation options can be stored there. Its resource list names the uploaded files.
 */
package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.album_new.model.bean.CloudAskRequest;
import cn.galvivo.modules.album_new.model.bean.SubTitleColorBody;
import cn.galvivo.modules.album_new.model.bean.SubTitleEffectBody;
import cn.galvivo.modules.album_new.model.bean.SubTitleTypeFaceBody;
import cn.galvivo.modules.album_new.model.bean.TemplateListBody;
import cn.galvivo.modules.short_film.bean.ShortFilmTemplateListBean;
import cn.galvivo.modules.short_film.bean.cloud.ScenariosInfo;

import java.io.Serializable;
import java.util.List;

public class CloudVideoConfig implements BaseBean, Serializable {

    public String work_id;
    public String type;
    public String name;
    /**
     * Output video width and height in pixels.
     */
    public int mp4_width;
    public int mp4_height;
    //专辑json配置文件
    public String config_path;
    //专辑封面图
    public String logo_path;
    public String mp4_path;
    /**
     * Etag strings paired with config_path, logo_path and mp4_path in the same order, matching the
     * etag field of FileCloudBean.
     */
    public String config_etag;
    public String logo_etag;
    public String mp4_etag;

    public String kind;


    /**
     *  上报任务参数，用户在创建视频时的选项
     */
    public static class ConfigParam implements BaseBean {
    }

    /**
     * Album-style task options: header, photo segments, tail, audio tracks and MV audio, the
     * original-sound switch, and the chosen style, font, color, effect and template objects.
     */
    public static class AlbumConfigParam extends ConfigParam {
        public CloudAskRequest.Header header;
        public List<CloudAskRequest.Photo> segments;
        public CloudAskRequest.Tail tail;
        public List<CloudAskRequest.Audio> audios;
        public CloudAskRequest.MVAudio mv;

        //是否使用原声
        public boolean original_sound;

        //视频字幕的开关
        public int video_text_style;
        //专辑样式
        public ShortFilmTemplateListBean.ShortFilmTemplateItemBean mv_data;
        //字体
        public SubTitleTypeFaceBody.SubTitleTypeFace font_data;
        //字体编辑框显示色
        public SubTitleColorBody.SubTitleColor color_data;
        //动效
        public SubTitleEffectBody.SubTitleEffectItem style_data;
        //模板
        public TemplateListBody.TemplateItem template_data;

    }

    /**
     * Film-style task options: client os, render and app versions, device type, an hd int,
     * duration, cloud audio tracks, scene list, style and name.
     */
    public static class FilmConfigParam extends ConfigParam {
        public String os;
        public String render_version;
        public String app_version;
        public String device_type;

        public int hd;

        public int mp4_duration;
        public List<CloudAskRequest.CloudAudio> audios;
        public CloudAskRequest.MVAudio mv;
        public List<ScenariosInfo> scenarios;
        //专辑样式
        public ShortFilmTemplateListBean.ShortFilmTemplateItemBean mv_data;
        //专辑名称
        public String name;
    }

    /**
     * One task record. Its param field is declared as ConfigParam, so it accepts either subclass,
     * and resource lists the FileCloudBean entries the task uses.
     */
    public static class DetailConfig implements BaseBean {

        public String version;
        public String type;
        public String template_id;
        public String storage;
        public String code;
        public ConfigParam param;
        public List<FileCloudBean> resource;

        public String temp_id;
        public int duration;
        public String video_id;
    }
}
