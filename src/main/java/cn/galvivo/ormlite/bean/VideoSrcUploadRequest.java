/*
 * Data beans for an upload request and its reply: a temp_id, the user's scenario data, MP4 output
 * settings and the MP4 path go out, and SourceUploadResponse comes back with a temp_id, a numeric
 * video_state and an error message. Scenario nodes carry a type string and a data field typed as
 * the empty CouldSrcConf interface, which the header, video, photo, text and tail config classes
 * implement. Many nested beans are etag and path pairs naming a stored file.
 */
package cn.galvivo.ormlite.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.short_film.bean.cloud.UserScenariosInfo;

import java.util.List;

public class VideoSrcUploadRequest implements BaseBean {
    /**
     * Integer state codes 1, 2 and 3, held as plain ints with no enum, so any int can appear where
     * a state is read.
     */
    public static final int VIDEO_STATE_NORMAL = 1;
    public static final int VIDEO_STATE_FAIL = 2;
    public static final int VIDEO_STATE_FINISH = 3;

    public String temp_id;
    public UserScenariosInfo user_data;
    public MP4Info mp4_info;
    public String mp4_path;

    /**
     * Nothing here ties type to the class held in data, so code reading data must check type
     * before casting it to one of the five config classes.
     */
    public static class Scenario implements BaseBean {
        public String type;
        public Trans transition; // 段视频转场
        public Conf conf;

        // 动画源，根据 type 区别不同
        public CouldSrcConf data;
    }

    public static class Conf implements BaseBean {
        public String etag;
        public String path;
    }

    public static class Trans implements BaseBean {
        public String etag;
        public String path;
    }

    /**
     * Has no members; typing Scenario.data with it lets that field hold any of HeaderConf,
     * VideoConf, PhotoConf, TextConf or TailConf.
     */
    public interface CouldSrcConf extends BaseBean {

    }

    public static class Font implements BaseBean {
        public String etag;
        public String path;
    }

    /**
     * Integer rectangle given as origin x, y and size w, h.
     */
    public static class Rect implements BaseBean {
        public int x;
        public int y;
        public int w;
        public int h;
    }

    public static class Text implements BaseBean {
        public int style;
        public Font font;
        public String content;
        public String color1;
        public String color2;
    }

    public static class BackGImage implements BaseBean {
        public String etag;
        public String path;
    }

    public static class BackGVideo implements BaseBean {
        public String etag;
        public String path;
    }

    public static class HeaderConf implements CouldSrcConf {
        public BackGImage background_image;
        public BackGVideo background_video;
        public String filter;
        public String scene_id;
        public Font font;
        public String text_color;
        public String title;
        public String author_zh;
        public String author_en;
    }

    /**
     * Video scenario settings: trim window, volume, filter, rotation, placement rect, overlay text
     * and the source file's etag and path.
     */
    public static class VideoConf implements CouldSrcConf {
        public float start; //段视频开始
        public float end; //段视频结束时间
        public float volume;
        public String filter;
        public int rotate;
        public Rect rect;
        public Text text;
        public String etag;
        public String path;
        public String scene_id;
    }

    /**
     * Photo scenario settings: an optional background video, a filter, overlay text and a list of
     * photos, each with its own rect, rotation and file reference.
     */
    public static class PhotoConf implements CouldSrcConf {
        public BackGVideo background_video;
        public String filter;
        public List<Photo> photos;
        public Text text;
    }

    public static class Photo implements BaseBean {
        public Rect rect;
        public String etag;
        public String path;
        public int rotate;
    }

    public static class TextConf implements CouldSrcConf {
        public BackGVideo background_video;
        public BackGImage background_image;
        public String filter;
        public Font font;
        public String scenario_text;
        public String scene_id;
        public String text_color;
    }

    public static class TailConf implements CouldSrcConf {
        public String star_en;
        public String star_zh;
        public String author_en;
        public String author_zh;
    }

    public static class Audio implements BaseBean {
        public float start;
        public float end;
        public String path;
        public String etag;
        public boolean local;
    }

    public static class MVInfo implements BaseBean {
        public String krc_path;
        public String lrc_path;
    }

    /**
     * Groups the lyric paths, audio tracks and scenario list into one bean.
     */
    public static class Data implements BaseBean {
        public MVInfo mv;
        public List<Audio> audios;
        public List<Scenario> scenarios;
    }

    public static class MP4Info implements BaseBean {
        public int bit_rate;
        public int hd;
        public int width_pixel;
        public int height_pixel;
        public int profile_type;
    }


    /**
     * Carries back a temp_id under the same field name as the request, with error_msg as plain
     * text next to the state code.
     */
    public static class SourceUploadResponse implements BaseBean {
        public String temp_id;
        public int video_state;

        public String error_msg;
    }
}
