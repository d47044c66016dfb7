/*
 * Serializable record of one clip: source path, start and end points and an integer scale type.
 * The fixed serialVersionUID keeps saved records readable as long as the fields stay compatible.
 * The four-argument constructor stores its values as given, with no check that start comes before
 * end.
 */
package cn.galvivo.bean;

import java.io.Serializable;

public class VideoClipRecord implements Serializable {

    private static final long serialVersionUID = 8696322777646747202L;

    private String path;
    /**
     * Both points are plain floats, and this class fixes no unit for them.
     */
    private float startPoint;
    private float endPoint;
    private int scaleType;

    public VideoClipRecord() {
    }

    public VideoClipRecord(String path, float startPoint, float endPoint, int scaleType) {
        this.path = path;
        this.startPoint = startPoint;
        this.endPoint = endPoint;
        this.scaleType = scaleType;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public float getStartPoint() {
        return startPoint;
    }

    public void setStartPoint(float startPoint) {
        this.startPoint = startPoint;
    }

    public float getEndPoint() {
        return endPoint;
    }

    public void setEndPoint(float endPoint) {
        this.endPoint = endPoint;
    }

    public int getScaleType() {
        return scaleType;
    }

    public void setScaleType(int scaleType) {
        this.scaleType = scaleType;
    }
}
