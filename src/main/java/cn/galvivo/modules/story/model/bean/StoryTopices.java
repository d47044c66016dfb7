/*
 * Wraps the list of topics, typed by the TopicBean nested in StoryTopicListActivity.
 */
package cn.galvivo.modules.story.model.bean;

import cn.galvivo.bean.BaseBean;
import cn.galvivo.modules.story.ui.activity.StoryTopicListActivity;

import java.util.List;

public class StoryTopices implements BaseBean {
    public List<StoryTopicListActivity.TopicBean> topics;
}
