package cn.galvivo.modules.task.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;
import java.util.Map;

/**
 * The new-user task page: income so far, the seven days' rewards, the tasks of a day and the friend
 * to consult.
 */
public class NewUserTaskResponse implements BaseBean {

    private Map<?, ?> route;
    private Income income;
    private List<Record> records;
    private List<Task> tasks;
    private Friend friend;

    public Map<?, ?> getRoute() {
        return route;
    }

    public Income getIncome() {
        return income;
    }

    public List<Record> getRecords() {
        return records;
    }

    /** Raw, because the task adapter holds its rows as Object. */
    public List getTasks() {
        return tasks;
    }

    public Friend getFriend() {
        return friend;
    }

    public static class Income implements BaseBean {
        private String income;
        private Map<?, ?> route;

        public String getIncome() {
            return income;
        }

        public Map<?, ?> getRoute() {
            return route;
        }
    }

    /** One day's reward: its date ("今天" for today) and money ("0" when none). */
    public static class Record implements BaseBean {
        private String date;
        private String money;

        public String getDate() {
            return date;
        }

        public String getMoney() {
            return money;
        }
    }

    /**
     * A task: record_status 0 in progress, 1 reward to collect, 2 collected, 3 expired.
     */
    public static class Task implements BaseBean {
        private String icon;
        private String title;
        private String desc;
        private String income;
        private int complete_times;
        private int repeat_times;
        private int record_status;
        private Map<?, ?> route;
        /** Whether the row shows its detail; toggled by a tap, not sent by the server. */
        private transient boolean showDetail;

        public String getIcon() {
            return icon;
        }

        public String getTitle() {
            return title;
        }

        public String getDesc() {
            return desc;
        }

        public String getIncome() {
            return income;
        }

        public int getComplete_times() {
            return complete_times;
        }

        public int getRepeat_times() {
            return repeat_times;
        }

        public int getRecord_status() {
            return record_status;
        }

        public Map<?, ?> getRoute() {
            return route;
        }

        public boolean isShowDetail() {
            return showDetail;
        }

        public void setShowDetail(boolean showDetail) {
            this.showDetail = showDetail;
        }
    }

    public static class Friend implements BaseBean {
        private String friend_icon;
        private Map<?, ?> route;

        public String getFriend_icon() {
            return friend_icon;
        }

        public Map<?, ?> getRoute() {
            return route;
        }
    }
}
