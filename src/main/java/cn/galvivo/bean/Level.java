package cn.galvivo.bean;

/**
 * A user's level: its number, the score it took and its colour.
 */
public class Level implements BaseBean {
    private Integer level;
    private Integer score;
    private String color;

    public Integer getLevel() {
        return level;
    }

    public void setLevel(Integer level) {
        this.level = level;
    }

    public Integer getScore() {
        return score;
    }

    public void setScore(Integer score) {
        this.score = score;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }
}
