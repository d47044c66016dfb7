package cn.galvivo.modules.story.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * One page of recommended story videos.
 */
public class StoryRecommend implements BaseBean {
    private List<Video> videos;

    public List<Video> getVideos() {
        return videos;
    }
}
