package cn.galvivo.server.bean.film;

import java.io.Serializable;

/**
 * A text the user placed on the timeline, shown from startTime to endTime (milliseconds).
 */
public class UserText implements Serializable {
    private static final long serialVersionUID = 1L;

    private String text;
    private long startTime;
    private long endTime;

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public long getStartTime() {
        return startTime;
    }

    public void setStartTime(long startTime) {
        this.startTime = startTime;
    }

    public long getEndTime() {
        return endTime;
    }

    public void setEndTime(long endTime) {
        this.endTime = endTime;
    }
}
