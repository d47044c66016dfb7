package cn.galvivo.server.bean.film;

import java.util.List;
import java.io.Serializable;

/**
 * The frame-by-frame positions of a moving window (a transition's first or last frames).
 */
public class VideoFrame implements Serializable {
    private static final long serialVersionUID = 1L;

    private List<Position> positions;

    public List<Position> getPositions() {
        return positions;
    }

    public void setPositions(List<Position> positions) {
        this.positions = positions;
    }
}
