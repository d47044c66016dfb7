/*
 * Pairs a story id and name with the StoryConfig to be saved.
 */
package cn.galvivo.modules.story.model.bean;

import cn.galvivo.bean.BaseBean;

public class StorySaveConfig implements BaseBean {
    public String story_id;
    public String story_name;

    public StoryConfig conf;
}
