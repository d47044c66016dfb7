/*
 * Describes a story as a list of photo entries plus one audio track, with two flags that switch
 * off photo or music editing; the nested photo and audio types are public-field holders with no
 * behaviour of their own.
 */
package cn.galvivo.modules.story.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class StoryConfig implements BaseBean {
    public List<StoryPhoto> photos;
    public StoryAudio audio;

    public boolean photo_edit_disable;  //是否停用照片编辑
    public boolean audio_edit_disable;  //是否停用音乐编辑

    public static class StoryPhoto implements BaseBean {
        public String type;
        public String path;
        public String text;
        public float duration;
        public String filter;
        public String transition;
    }

    public static class StoryAudio implements BaseBean {
        public String name;
        public String url;
        public String code;        //音乐code
        public String artist;
        public String path;
        public String etag;
        public String type;

        public float length;        //音乐总长度
        /**
         * start and end default to 0 and -1 when not assigned.
         */
        public float start = 0;
        public float end = -1;
    }
}
