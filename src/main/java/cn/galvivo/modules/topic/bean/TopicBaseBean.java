/*
 * Carries the basic facts of a topic: its id, name, description, type and participant count, which
 * TopicHeaderView displays.
 */
package cn.galvivo.modules.topic.bean;

import cn.galvivo.bean.BaseBean;

import java.io.Serializable;

/**
 * 话题基础信息bean类
 */
public class TopicBaseBean implements BaseBean, Serializable {

    /**
     * A fixed value keeps Java-serialized copies readable as long as the fields stay compatible.
     */
    private static final long serialVersionUID = 6582877903719098263L;
    public int id;

    public String name;

    public String description;

    public int topic_type;

    public int participant_count;
}
