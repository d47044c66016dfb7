/*
 * Download data for one song: its duration, artist and name, plus separate entries for the
 * original track, the lyrics and the accompaniment, each with a url, size, md5 and path.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

public class LiveMusicDownLoadInfo implements BaseBean {

    public String duration;
    public String artist;

    public String name;

    public MusicDownloadInfo origin;//原唱
    public MusicDownloadInfo lyric;//歌词
    public MusicDownloadInfo accompany;//伴奏


    public static class MusicDownloadInfo implements BaseBean {
        /**
         * These constants are the expected values of the type field.
         */
        public static final String TYPE_ORIGIN = "origin";
        public static final String TYPE_LYRIC = "lyric";
        public static final String TYPE_ACCOMPANY = "accompany";
        public String type;
        public String url;
        /**
         * size is an int, so a value above Integer.MAX_VALUE cannot be held.
         */
        public int size;
        public String md5;
        public String path;
    }

}
