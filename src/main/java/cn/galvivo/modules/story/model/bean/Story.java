package cn.galvivo.modules.story.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * A story (challenge) as the server describes it: its id and texts, the user who started it and
 * the videos made for it.
 */
public class Story implements BaseBean {
    private int story_id;
    private String story_name;
    private String story_desc;
    private String story_total_count_desc;
    private User user;
    private List<Video> video_times;

    public int getStory_id() {
        return story_id;
    }

    public String getStory_name() {
        return story_name;
    }

    public String getStory_desc() {
        return story_desc;
    }

    public String getStory_total_count_desc() {
        return story_total_count_desc;
    }

    public User getUser() {
        return user;
    }

    public List<Video> getVideo_times() {
        return video_times;
    }

    /**
     * The author of a story or of a story video.
     */
    public static class User implements BaseBean {
        private String id;
        private String name;
        private String icon;

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }
    }
}
