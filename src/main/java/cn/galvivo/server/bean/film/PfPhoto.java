package cn.galvivo.server.bean.film;

import java.io.Serializable;

/**
 * One photo slot of a photo-frame template; type is the ordinal of its FrameType.
 */
public class PfPhoto implements Serializable {
    private static final long serialVersionUID = 1L;

    /**
     * The slot shapes, by orientation and aspect ratio. Their ordinals are the stored type values.
     */
    public enum FrameType {
        hor43, hor169, ver43, ver169, square
    }

    private int type;

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
}
