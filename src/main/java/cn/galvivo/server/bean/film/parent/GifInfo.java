package cn.galvivo.server.bean.film.parent;

import java.io.Serializable;

/**
 * Animated sticker a user put on a film; UserInput carries it and nothing reads its content.
 */
public class GifInfo implements Serializable {
    private static final long serialVersionUID = 1L;
}
