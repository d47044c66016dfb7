package cn.galvivo.bean;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * The user's level page: the level now and the next one, the current score, and the ways to get
 * score (tasks), the score already got and the privileges of levels.
 */
public class LevelInfo implements BaseBean {
    public enum ITEM_TYPE {
        task, score, privilege
    }

    private Level level;
    @SerializedName("next_level")
    private Level nextLevel;
    @SerializedName("current_score")
    private Integer currentScore;
    private List<Item> tasks;
    private List<Item> scores;
    private List<Item> privileges;

    public Level getLevel() {
        return level;
    }

    public Level getNextLevel() {
        return nextLevel;
    }

    public Integer getCurrentScore() {
        return currentScore;
    }

    public List<Item> getTasks() {
        return tasks;
    }

    public List<Item> getScores() {
        return scores;
    }

    public List<Item> getPrivileges() {
        return privileges;
    }

    public static class Item implements BaseBean {
        private ITEM_TYPE type;
        private String des;
        private Integer score;
        private Boolean completed;
        private String option;

        public ITEM_TYPE getType() {
            return type;
        }

        public String getDes() {
            return des;
        }

        public Integer getScore() {
            return score;
        }

        public Boolean getCompleted() {
            return completed;
        }

        public String getOption() {
            return option;
        }
    }
}
