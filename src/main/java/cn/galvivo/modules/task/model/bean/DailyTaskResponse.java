package cn.galvivo.modules.task.model.bean;

import cn.galvivo.bean.BaseBean;

import java.util.List;
import java.util.Map;

/**
 * The daily task page: the user's coupons, the week's sign-in strip and the day's tasks.
 */
public class DailyTaskResponse implements BaseBean {

    private int my_food_coupon;
    private Map<?, ?> help_route;
    private SignInfo sign_info;
    private List<Task> tasks;

    public int getMy_food_coupon() {
        return my_food_coupon;
    }

    public Map<?, ?> getHelp_route() {
        return help_route;
    }

    public SignInfo getSign_info() {
        return sign_info;
    }

    /** Raw, because the task adapter holds its rows as Object. */
    public List getTasks() {
        return tasks;
    }

    public static class SignInfo implements BaseBean {
        private String continue_days;
        /** 0 while today is not signed yet. */
        private int today_status;
        private List<DailySign> table;

        public String getContinue_days() {
            return continue_days;
        }

        public int getToday_status() {
            return today_status;
        }

        public List<DailySign> getTable() {
            return table;
        }

        /**
         * One day of the strip: state 0 missed (can be made up), 1 to 3 signed, 8 today pending.
         */
        public static class DailySign implements BaseBean {
            private int weekday;
            private String day;
            private int state;
            private int num;
            private boolean is_today;

            public int getWeekday() {
                return weekday;
            }

            public String getDay() {
                return day;
            }

            public int getState() {
                return state;
            }

            public int getNum() {
                return num;
            }

            public boolean isIs_today() {
                return is_today;
            }
        }
    }

    /**
     * A daily task: status 0 to do, 1 done.
     */
    public static class Task implements BaseBean {
        private String icon;
        private String name;
        private String desc;
        private String text;
        private int food_coupon;
        private int status;
        private Map<?, ?> route;

        public String getIcon() {
            return icon;
        }

        public String getName() {
            return name;
        }

        public String getDesc() {
            return desc;
        }

        public String getText() {
            return text;
        }

        public int getFood_coupon() {
            return food_coupon;
        }

        public int getStatus() {
            return status;
        }

        public Map<?, ?> getRoute() {
            return route;
        }
    }
}
