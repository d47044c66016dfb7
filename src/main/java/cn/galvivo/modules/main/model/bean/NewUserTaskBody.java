package cn.galvivo.modules.main.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;
import java.util.Map;

/**
 * The new user's tasks, each with its label, whether it is done and the page (route) that does it.
 */
public class NewUserTaskBody implements BaseBean {
    public List<TaskItem> new_user_tasks;

    public static class TaskItem implements BaseBean {
        public String text;
        public boolean done;
        public Map<?, ?> page;
    }
}
