package cn.galvivo.bean.config;

import java.io.Serializable;

/**
 * The music of a template: where it is and the second it starts at.
 */
public class MusicConfig implements Serializable {
    private static final long serialVersionUID = 1L;

    private String url;
    private int startPoint;

    public String getUrl() {
        return url;
    }

    public int getStartPoint() {
        return startPoint;
    }

    @Override
    public int hashCode() {
        return url == null ? 0 : url.hashCode();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MusicConfig && url != null && url.equals(((MusicConfig) o).url)
                && startPoint == ((MusicConfig) o).startPoint;
    }
}
