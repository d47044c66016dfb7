/*
 * Data holder for a task panel, made of heading texts, task descriptions, task items, and a launch
 * button's text and enabled flag.
 */
package cn.galvivo.modules.av.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;

public class LiveTaskResponse implements BaseBean {

    public List<TaskDesc> task_desc;

    public String title;
    public String desc;
    public String hot_text;
    public String hot_icon;

    public static class TaskDesc implements BaseBean {


        public String title;
        public String desc;
    }

    public List<TaskItem> items;

    public String icon_url;
    public String launch_text;
    public boolean launch_enable; //任务是否全部完成
    /**
     * One task row with its own title, hot label, and an action text paired with an action_type
     * string.
     */
    public static class TaskItem implements BaseBean {


        public String title;
        public String desc;
        public String hot_text;
        public String hot_icon;
        public String action_text;
        public String action_type;
        public String state_text;  //描述已经完成多少了
    }

}
