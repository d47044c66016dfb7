/*
 * Wraps the topics array of a topic-list response.
 */
package cn.galvivo.modules.topic.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class TopicListBean implements BaseBean {
    public List<TopicListBaseBean> topics;
}
