/*
 * Gathers a new picture-and-text post: its title, description, target topic id and photo paths.
 */
package cn.galvivo.modules.topic.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

/**
 * 发布图文话题bean类
 */
public class TopicPublishBean implements BaseBean {
    public String desc;

    public String title;

    public int topic_id;

    public List<String> photos;
}
