/*
 * Holds one page of explore content: a title, a list of Banner entries, a list of stories, a
 * descriptive count string and an optional template video id, each reached through a plain getter
 * and setter.
 */
package cn.galvivo.modules.story.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class StoryExplore implements BaseBean {
    private String title;

    private List<Banner> banners;

    private List<Story> story_list;

    private String total_count_desc;
    /**
     * Declared as Integer rather than int, so it stays null when no template video id has been
     * set.
     */
    private Integer template_video_id;


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTotal_count_desc() {
        return total_count_desc;
    }

    public void setTotal_count_desc(String total_count_desc) {
        this.total_count_desc = total_count_desc;
    }

    public List<Banner> getBanners() {
        return banners;
    }

    public void setBanners(List<Banner> banners) {
        this.banners = banners;
    }


    public List<Story> getStory_list() {
        return story_list;
    }

    public void setStory_list(List<Story> story_list) {
        this.story_list = story_list;
    }

    public Integer getTemplate_video_id() {
        return template_video_id;
    }

    public void setTemplate_video_id(Integer template_video_id) {
        this.template_video_id = template_video_id;
    }
}
