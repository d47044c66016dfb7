package cn.galvivo.server.bean.film;

import java.io.Serializable;

/**
 * Which of the user's photos (1-based index) a photo frame shows.
 */
public class PhotoReference implements Serializable {
    private static final long serialVersionUID = 1L;

    private Integer index;

    public Integer getIndex() {
        return index;
    }

    public void setIndex(Integer index) {
        this.index = index;
    }
}
