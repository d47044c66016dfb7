package cn.galvivo.modules.story.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * The conf a story gives to whoever joins it: its music, its rows (caption, filter, length,
 * transition) and whether the music or the photos may be changed.
 */
public class StoryConf implements BaseBean {
    private int story_id;
    private String story_name;
    private ConfBean conf;

    public int getStory_id() {
        return story_id;
    }

    public String getStory_name() {
        return story_name;
    }

    public ConfBean getConf() {
        return conf;
    }

    public static class ConfBean implements BaseBean {
        private AudioBean audio;
        private List<PhotosBean> photos;
        private boolean audio_edit_disable;
        private boolean photo_edit_disable;

        public AudioBean getAudio() {
            return audio;
        }

        public List<PhotosBean> getPhotos() {
            return photos;
        }

        public boolean isAudio_edit_disable() {
            return audio_edit_disable;
        }

        public boolean isPhoto_edit_disable() {
            return photo_edit_disable;
        }

        public static class AudioBean implements BaseBean {
            public String name;
            public String artist;
            private String path;
            private String etag;
            private String url;
            private float start;
            private float end;

            public String getPath() {
                return path;
            }

            public String getEtag() {
                return etag;
            }

            public String getUrl() {
                return url;
            }

            public float getStart() {
                return start;
            }

            public float getEnd() {
                return end;
            }
        }

        public static class PhotosBean implements BaseBean {
            private String text;
            private String filter;
            private float duration;
            private String transition;

            public String getText() {
                return text;
            }

            public String getFilter() {
                return filter;
            }

            public float getDuration() {
                return duration;
            }

            public String getTransition() {
                return transition;
            }
        }
    }
}
