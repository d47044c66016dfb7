/*
 * Represents one entry in a topic list: name, icon, description, participant count, tags and type.
 * The route is kept as raw JSON.
 */
package cn.galvivo.modules.topic.bean;

import cn.galvivo.bean.BaseBean;

import com.google.gson.JsonElement;

import java.util.List;

public class TopicListBaseBean implements BaseBean {
    public String description;

    public String icon;

    public int id;

    public String name;

    public int participant_count;

    public JsonElement route;

    /**
     * A string here, unlike the long seq on content beans.
     */
    public String seq;

    public List<String> tags;

    public int topic_type;
}
