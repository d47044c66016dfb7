package cn.galvivo.bean;

import java.io.Serializable;

/**
 * A clip the user shot: its file, where it starts and how many frames it has, and the corners
 * (four x,y pairs) of its place on the screen.
 */
public class ShootVideo implements Serializable {
    private static final long serialVersionUID = 1L;

    private String origPath;
    private int start;
    private int frameCount;
    private float[] vertex;

    public String getOrigPath() {
        return origPath;
    }

    public int getStart() {
        return start;
    }

    public int getFrameCount() {
        return frameCount;
    }

    public float[] getVertex() {
        return vertex;
    }
}
