package cn.galvivo.bean;

import cn.galvivo.modules.short_film.bean.TextFontBean;

import java.util.List;

/**
 * The server's music lists: the music of a category or search, and the categories.
 */
public class MusicNetBeanResponse implements BaseBean {
    public List<MusicBean> music_list;
    public List<MusicCat> cats;

    public static class MusicCat implements BaseBean {
        public String cat_id;
        public String cat_name;
        public String cat_icon_url;
        public boolean is_history;
    }

    /**
     * One piece of music: from the server (urls) or the device (paths), with the part of it that
     * is used (start/end, seconds) and its lyrics.
     */
    public static class MusicBean implements BaseBean, Cloneable {
        public String id;
        public String code;
        public String name;
        public String artist;
        /**
         * 1 = on the device, 2 = from the server.
         */
        public int type;
        public int duration;
        public int start;
        public int end;
        public int offset;
        public String audio_url;
        public String audio_path;
        public String audio_etag;
        public float audio_size;
        public String krc_url;
        public String krc_path;
        public String lrc_url;
        public String lrc_path;
        public String tag_url;
        public String place;
        public TextFontBean.Font fontInfo;

        public String musicPath;
        public String musicSubUrl;
        public String krcPath;
        public float startTime;
        public float endTime;

        @Override
        public Object clone() {
            try {
                return super.clone();
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
